// Stand-in for br.com.sapereaude.maskedEditText.MaskedEditText: an EditText that lays typed characters into
// the placeholders of its mask (app:mask, '#' or app:char_representation as placeholder, other characters
// literal; app:allowed_chars limits what may be typed, digits by default). getRawText() drops the literals.
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatEditText;

public class MaskedEditText extends AppCompatEditText {
    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    private String mask = "";
    private char placeholder = '#';
    private String allowedChars;
    private boolean formatting;

    public MaskedEditText(Context context) {
        super(context);
        init(null);
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MaskedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        String m = attr(attrs, "mask");
        if (m != null) mask = m;
        String rep = attr(attrs, "char_representation");
        if (rep != null && rep.length() > 0) placeholder = rep.charAt(0);
        allowedChars = attr(attrs, "allowed_chars");
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) { reformat(s); }
        });
        Editable current = getText();
        if (current != null && current.length() > 0) reformat(current);
    }

    /** Reads an app-namespace attribute by name; a resource reference is resolved to its string. */
    private String attr(AttributeSet attrs, String name) {
        if (attrs == null) return null;
        int res = attrs.getAttributeResourceValue(APP_NS, name, 0);
        if (res != 0) return getContext().getString(res);
        return attrs.getAttributeValue(APP_NS, name);
    }

    /** The characters typed into the placeholders, without the mask's literals. */
    public String getRawText() {
        Editable text = getText();
        return extract(text == null ? "" : text, text == null ? 0 : text.length());
    }

    private boolean allowed(char c) {
        return allowedChars != null ? allowedChars.indexOf(c) >= 0 : Character.isDigit(c);
    }

    private int placeholderCount() {
        int n = 0;
        for (int i = 0; i < mask.length(); i++) if (mask.charAt(i) == placeholder) n++;
        return n;
    }

    // Walks the text against the mask: a character equal to the literal expected next is skipped, an
    // allowed one fills the next placeholder, anything else is dropped.
    private String extract(CharSequence text, int end) {
        if (mask.isEmpty()) return text.subSequence(0, end).toString();
        StringBuilder raw = new StringBuilder();
        int max = placeholderCount(), m = 0;
        for (int i = 0; i < end; i++) {
            char c = text.charAt(i);
            if (m < mask.length() && mask.charAt(m) != placeholder && c == mask.charAt(m)) {
                m++;
            } else if (allowed(c) && raw.length() < max) {
                raw.append(c);
                while (m < mask.length() && mask.charAt(m) != placeholder) m++;
                m++;
            }
        }
        return raw.toString();
    }

    // Lays the raw characters into the mask, stopping after the last one placed.
    private String format(String raw) {
        StringBuilder out = new StringBuilder();
        for (int i = 0, r = 0; i < mask.length() && r < raw.length(); i++)
            out.append(mask.charAt(i) == placeholder ? raw.charAt(r++) : mask.charAt(i));
        return out.toString();
    }

    // Position right after the n-th placeholder (n >= 1), so a backspace there removes that character.
    private int positionAfter(int n, int length) {
        for (int i = 0, seen = 0; i < mask.length(); i++)
            if (mask.charAt(i) == placeholder && ++seen == n) return Math.min(i + 1, length);
        return length;
    }

    private void reformat(Editable s) {
        if (formatting || mask.isEmpty()) return;
        String raw = extract(s, s.length());
        String formatted = format(raw);
        if (formatted.contentEquals(s)) return;
        int cursor = Selection.getSelectionEnd(s);
        int rawBefore = cursor < 0 ? raw.length() : extract(s, Math.min(cursor, s.length())).length();
        formatting = true;
        try {
            s.replace(0, s.length(), formatted);
        } finally {
            formatting = false;
        }
        int pos = rawBefore == 0 ? 0 : positionAfter(rawBefore, formatted.length());
        Selection.setSelection(s, Math.min(pos, s.length()));
    }
}
