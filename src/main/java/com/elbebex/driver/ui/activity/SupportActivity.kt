/*
 * Shows a support chat page inside a WebView. onCreate inflates the layout and sets up a
 * transparent toolbar. initUI then turns on JavaScript and image loading, loads a chat URL built
 * from the server base and values stored for the driver, and swaps the progress bar pb for the
 * WebView once the page finishes. The progress and error callbacks do nothing here.
 */
package com.elbebex.driver.ui.activity

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.elbebex.driver.R
import com.elbebex.driver.retrofit.APIService
import com.elbebex.driver.base.BaseActivity
import com.elbebex.driver.utils.ContextWrapper
import com.elbebex.driver.utils.Utils

import kotlinx.android.synthetic.main.activity_support.*

class SupportActivity : BaseActivity() {

    override fun getViewActivity(): AppCompatActivity {
        return this
    }

    // No-op; loading is shown by pb instead, which initUI hides when the page finishes.
    override fun showProgress() {

    }

    override fun hideProgress() {

    }

    override fun showError(message: String) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)

        initializeToolbar("", true, android.R.color.transparent)
        initUI()
    }

    private fun initUI() {
        webview.settings.loadsImagesAutomatically = true
        webview.settings.javaScriptEnabled = true
        webview.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webview.settings.defaultTextEncodingName = "utf-8"
        // Fixed query parameters are followed by the app language and the stored mobile number,
        // first name and last name. Each stored value is URI-encoded on its own, and the two names
        // are joined by an encoded space.
        val url = APIService.serverUrl + "/chat/chat.php?group=support&hg=Pw" +
                "_&hcgs=MQ&htgs=MQ&hfk=MQ&epc=I2ZmY2MwMA&esc=IzAwMDAwMA_?" +
                "ptl=${ContextWrapper.getLanguage(viewActivity)}&ptp=" +
                "${Uri.encode(Utils.getPreferencesString(viewActivity, "MOBILE_NO"))}" +
                "&ptn=${Uri.encode(Utils.getPreferencesString(viewActivity, "first_name"))}" +
                "%20${Uri.encode(Utils.getPreferencesString(viewActivity, "last_name"))}" +
                "&pto=true"
        webview.loadUrl(url)
        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                webview.visibility = View.VISIBLE
                pb.visibility = View.GONE
            }
        }

    }



}
