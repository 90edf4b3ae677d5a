// Stand-in for im.delight.android.webview.AdvancedWebView (Android-AdvancedWebView): a WebView with a few helpers.
package im.delight.android.webview;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Unlike the library, the constructors here leave the WebView settings at their defaults. There is
 * also no listener, no lifecycle forwarding and no file-upload handling; only the HTML,
 * desktop-mode and third-party-cookie helpers exist.
 */
public class AdvancedWebView extends WebView {
    private static final String DESKTOP_PLATFORM = "X11; Linux x86_64";
    private String mobileUserAgent;

    public AdvancedWebView(Context context) { super(context); }

    public AdvancedWebView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void loadHtml(String html) { loadHtml(html, null); }

    public void loadHtml(String html, String baseUrl) {
        loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    /** Desktop mode sends a desktop user agent (no Android platform, no "Mobile") and lays pages out on a wide viewport. */
    public void setDesktopMode(boolean enabled) {
        WebSettings settings = getSettings();
        if (mobileUserAgent == null) mobileUserAgent = settings.getUserAgentString();
        String ua = mobileUserAgent;
        if (enabled && ua != null) {
            int open = ua.indexOf('('), close = ua.indexOf(')', open + 1);
            if (open >= 0 && close > open) ua = ua.substring(0, open + 1) + DESKTOP_PLATFORM + ua.substring(close);
            ua = ua.replace(" Mobile ", " ").replace(" Mobile", "");
        }
        settings.setUserAgentString(ua);
        settings.setUseWideViewPort(enabled);
        settings.setLoadWithOverviewMode(enabled);
        settings.setSupportZoom(enabled);
        settings.setBuiltInZoomControls(enabled);
    }

    public void setThirdPartyCookiesEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT >= 21) CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
    }
}
