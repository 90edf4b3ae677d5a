// Stand-in for com.app.progresviews.ProgressLine: a value text above a horizontal 0-100 progress bar.
package com.app.progresviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressLine extends LinearLayout {
    private final TextView valueText;
    private final ProgressBar bar;

    public ProgressLine(Context context) { this(context, null); }

    public ProgressLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        valueText = new TextView(context);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(false);
        bar.setMax(100);
        addView(valueText, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setmValueText(String text) { valueText.setText(text); }

    /** Clamped to 0..100. */
    public void setmPercentage(int percentage) { bar.setProgress(Math.max(0, Math.min(100, percentage))); }
}
