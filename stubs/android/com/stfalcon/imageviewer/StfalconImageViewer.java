// Stand-in for com.stfalcon.imageviewer.StfalconImageViewer: shows the images full screen in a Dialog,
// one screen-wide ImageView per image in a horizontally scrolling row, each filled by the ImageLoader.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.stfalcon.imageviewer.loader.ImageLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, this stub has no dismiss, close or updateImages, and its Builder has no
 * start position or other options. The images sit in a free-scrolling row with no paging or pinch
 * zoom, and only the back key closes the dialog.
 */
public final class StfalconImageViewer<T> {
    private final Dialog dialog;

    private StfalconImageViewer(Builder<T> b) {
        Context context = b.context;
        int width = context.getResources().getDisplayMetrics().widthPixels;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (T image : b.images) {
            ImageView view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setBackgroundColor(Color.BLACK);
            row.addView(view, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            b.imageLoader.loadImage(view, image);
        }
        HorizontalScrollView pager = new HorizontalScrollView(context);
        pager.setBackgroundColor(Color.BLACK);
        pager.setFillViewport(true);
        pager.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(pager);
        dialog.setCancelable(true);
    }


    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> imageLoader;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            if (context == null) throw new NullPointerException("context must not be null");
            this.context = context;
            this.images = new ArrayList<T>(images);
            this.imageLoader = imageLoader;
        }

        /** Builds the viewer and shows it. */
        public StfalconImageViewer<T> show() {
            StfalconImageViewer<T> viewer = new StfalconImageViewer<T>(this);
            viewer.dialog.show();
            return viewer;
        }
    }
}
