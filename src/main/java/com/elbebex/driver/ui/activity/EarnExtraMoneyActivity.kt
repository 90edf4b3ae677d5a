/*
 * Shows one referral plan passed in through the intent under "plan". Its image is loaded from the
 * server storage path, and its title and text are chosen by app language. A share message is built
 * from localized text plus a registration link carrying the stored driver id. Buttons copy that
 * message to the clipboard or hand it to another app as plain text. The base-class progress and
 * error callbacks do nothing here.
 */
package com.elbebex.driver.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.elbebex.driver.R
import com.elbebex.driver.retrofit.APIService
import com.elbebex.driver.base.BaseActivity
import com.elbebex.driver.responsemodel.ReferrelPlanResponse
import com.elbebex.driver.utils.ContextWrapper
import com.elbebex.driver.utils.UtilSnackbar
import com.elbebex.driver.utils.Utils

class EarnExtraMoneyActivity : BaseActivity() {
    /**
     * Assigned in onCreate from the intent extra; reading it before then throws.
     */
    lateinit var plan: ReferrelPlanResponse.Plan
    /**
     * The full share message, used by both the copy and share buttons.
     */
    var link: String? = null

    override fun getViewActivity(): AppCompatActivity? {
        return this
    }

    override fun showError(message: String) {
    }

    override fun showProgress() {
    }

    override fun hideProgress() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_earn_extra_m_oney)
        plan = intent.getParcelableExtra<ReferrelPlanResponse.Plan>("plan")
        // Two blank lines separate the localized text from the link, and the driver id becomes the
        // referral query value.
        link = "${getString(R.string.share_referral_link_text)}" + "\n\n" + "http://app-host.example/registration?referral=${Utils.getPreferencesInt(getViewActivity()!!, "driver_id")}"
        // The image URL is the server base URL, then "/storage/", then the plan's relative image
        // path.
        Glide.with(getViewActivity()!!)
                .load(APIService.serverUrl + "/storage/" + plan?.image)
                .into(findViewById<ImageView>(R.id.iv_image))


        // Only the exact value "en" selects the English fields; any other language uses the Arabic
        // ones.
        if (ContextWrapper.getLanguage(getViewActivity()!!) == "en") {
            findViewById<TextView>(R.id.tv_title).text = plan?.titleEn
            findViewById<TextView>(R.id.tv_text).text = plan?.textEn
        } else {
            findViewById<TextView>(R.id.tv_title).text = plan?.titleAr
            findViewById<TextView>(R.id.tv_text).text = plan?.textAr
        }

        findViewById<Toolbar>(R.id.toolbar_header).setNavigationOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.btn_copy).setOnClickListener {
            UtilSnackbar.showInfo(getViewActivity()?.findViewById(android.R.id.content), "Share link copied")
            // Any failure while copying is printed and swallowed, so the screen stays open.
            try {
                val clipboard: ClipboardManager? = (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                val clip = ClipData.newPlainText("referral_link", link)
                clipboard?.setPrimaryClip(clip)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        findViewById<Button>(R.id.btn_share).setOnClickListener {
            // ACTION_SEND with type text/plain lets the system offer apps that accept shared plain
            // text.
            val intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, link)
                type = "text/plain"
            }
            startActivity(intent)
        }

    }
}
