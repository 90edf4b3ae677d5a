/*
 * Shows the driver's payment history as server-rendered HTML in a web view, paged backward and
 * forward with two arrow buttons. onCreate sets up the views and repository, then loads offset 0.
 * Each arrow calls getData with a step, and only a successful response commits the new offset and
 * updates which arrows are visible. Requests carry the stored driver id, the current language and
 * a token that is the MD5 hex digest of the current date.
 */
package com.elbebex.driver.ui.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.elbebex.driver.R
import com.elbebex.driver.base.BaseActivity
import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.retrofit.RestApiImpl
import com.elbebex.driver.utils.ConnectivityReviever
import com.elbebex.driver.utils.ContextWrapper
import com.elbebex.driver.utils.UtilSnackbar
import com.elbebex.driver.utils.Utils
import im.delight.android.webview.AdvancedWebView
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class BalancesheetActivity : BaseActivity() {
    /**
     * Offset of the page now shown. It starts at 0 and goes negative as the user steps back with
     * prev.
     */
    var offset=0

    lateinit var repository: ApiRepository



    override fun getViewActivity(): AppCompatActivity {
        return this
    }

    override fun showError(message: String) {

    }

    override fun hideProgress() {
        // findViewById can return null, so a layout without pb leaves this a no-op.
        if (findViewById<ProgressBar>(R.id.pb) != null)
            findViewById<ProgressBar>(R.id.pb).visibility=View.GONE
    }
    /**
     * Requests page currentOffset - step: step 1 moves back, -1 moves forward and 0 reloads. For
     * example, offset 0 plus prev requests -1, and success sets offset to -1; next then requests
     * -1 - (-1) = 0. On error, offset stays unchanged, so a retry asks for the same page. Offline,
     * no request is made and a snackbar is shown.
     */
    private fun getData(currentOffset: Int,step:Int){
        if(ConnectivityReviever.isNetworkConnected(getViewActivity())){
            var cal=Calendar.getInstance()
            // Locale.ENGLISH keeps the formatted digits ASCII whatever the device locale; the date
            // uses the device's default time zone.
            var sdf=SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
            var date=sdf.format(cal.time)
            repository.paymentHistory(
                Utils.getPreferencesInt(getViewActivity(), "driver_id"),
                ContextWrapper.getLanguage(getViewActivity()),
                getToken(date), currentOffset-step,
                onSuccess = {
                    findViewById<AdvancedWebView>(R.id.webview).loadHtml(it)
                    findViewById<AdvancedWebView>(R.id.webview).setDesktopMode(true)
                    findViewById<AdvancedWebView>(R.id.webview).setThirdPartyCookiesEnabled(true)
                    findViewById<WebView>(R.id.webview).visibility=View.VISIBLE
                    if (findViewById<ProgressBar>(R.id.pb) != null)
                        findViewById<ProgressBar>(R.id.pb).visibility=View.GONE
                    offset=(currentOffset-step)
                    hideShowArrows()
                },
                onError = {
                    hideProgress()
                    it!!.message?.let { message -> UtilSnackbar.showError(getViewActivity().findViewById(android.R.id.content),
                        message
                    ) }
                }
            )
        }else{
            UtilSnackbar.showSnakbarTypeThree(getViewActivity().findViewById(android.R.id.content),getViewActivity())
        }
    }

    /**
     * The token changes with the calendar day, so any change to the date format above changes
     * every token.
     */
    private fun getToken(date:String): String {
        return md5(date)
    }

    /**
     * Offset 0 is the starting page, so next is hidden and only prev is shown. A negative offset
     * shows both arrows; a positive offset hides both.
     */
    private fun hideShowArrows() {
        when {
            offset.equals(0) -> {
                findViewById<ImageView>(R.id.next).visibility=View.INVISIBLE
                findViewById<ImageView>(R.id.prev).visibility=View.VISIBLE
            }
            offset<0 -> {
                findViewById<ImageView>(R.id.next).visibility=View.VISIBLE
                findViewById<ImageView>(R.id.prev).visibility=View.VISIBLE
            }
            else -> {
                findViewById<ImageView>(R.id.next).visibility=View.INVISIBLE
                findViewById<ImageView>(R.id.prev).visibility=View.INVISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_balancesheet)
        initializeToolbar("",true,android.R.color.transparent)
        setViews()
        // Step 0 requests offset 0 - 0 = 0.
        getData(offset,0)


    }

    override fun showProgress() {
        if (findViewById<ProgressBar>(R.id.pb) != null)
            findViewById<ProgressBar>(R.id.pb).visibility=View.VISIBLE
    }
    /**
     * Must run before getData because it assigns the lateinit repository; calling getData first
     * would throw UninitializedPropertyAccessException.
     */
    private fun setViews(){
        repository = RestApiImpl(getViewActivity())
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).settings.setDisplayZoomControls(true)
        findViewById<WebView>(R.id.webview).settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        // For ar, the icons are swapped so prev points right; for any language other than ar or
        // en, the layout's own drawables stay.
        if(ContextWrapper.getLanguage(getViewActivity()).equals("ar")){
            findViewById<ImageView>(R.id.prev).setImageDrawable(ContextCompat.getDrawable(getViewActivity(),R.drawable.ic_keyboard_arrow_right_white))
            findViewById<ImageView>(R.id.next).setImageDrawable(ContextCompat.getDrawable(getViewActivity(),R.drawable.ic_keyboard_arrow_left_white))
        }
        else if(ContextWrapper.getLanguage(getViewActivity()).equals("en")){
            findViewById<ImageView>(R.id.prev).setImageDrawable(ContextCompat.getDrawable(getViewActivity(),R.drawable.ic_keyboard_arrow_left_white))
            findViewById<ImageView>(R.id.next).setImageDrawable(ContextCompat.getDrawable(getViewActivity(),R.drawable.ic_keyboard_arrow_right_white))
        }
        // Shows the progress bar at once. The success callback hides it, and the error path hides
        // it through hideProgress.
        findViewById<ImageView>(R.id.prev).setOnClickListener {
            if (findViewById<ProgressBar>(R.id.pb) != null)
                findViewById<ProgressBar>(R.id.pb).visibility=View.VISIBLE
            getData(offset,1)
        }
        findViewById<ImageView>(R.id.next).setOnClickListener {
            if (findViewById<ProgressBar>(R.id.pb) != null)
                findViewById<ProgressBar>(R.id.pb).visibility=View.VISIBLE
            getData(offset,-1)
        }
    }

    /**
     * Returns the lowercase hex MD5 of the input's UTF-8 bytes, 32 characters for the 16-byte
     * digest. Each byte is masked with 0xFF so negative bytes do not sign-extend: byte -1 becomes
     * 255, giving ff, and byte 10 gives a, which is padded to 0a.
     */
    private fun md5(`in`: String): String {
        val digest: java.security.MessageDigest
        try {
            digest = java.security.MessageDigest.getInstance("MD5")
            digest.update(`in`.toByteArray())
            val messageDigest = digest.digest()
            val hexString = StringBuilder()
            for (aMessageDigest in messageDigest) {
                var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                while (h.length < 2)
                    h = "0$h"
                hexString.append(h)
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        // Reached only when the MD5 algorithm is unavailable.
        return ""
    }
}
