/*
 * Offers a choice between English and Arabic. It starts from the language ContextWrapper reports,
 * and each tap restyles the two buttons, the FAB direction and the heading through setBG. The FAB
 * applies the locale, clears the task and moves on. When launched with is_from_setting it returns
 * to MainActivity. Otherwise it records that a language was chosen, so SplashActivity routes to
 * login afterwards, and then opens LoginActivity.
 */
package com.elbebex.driver.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.elbebex.driver.R
import com.elbebex.driver.base.BaseActivity
import com.elbebex.driver.utils.ContextWrapper
import com.elbebex.driver.utils.Utils
import kotlinx.android.synthetic.main.activity_start_up.*

class StartUpActivity : BaseActivity() {

    // Holds "en" or "ar" after a tap. Before that it comes from ContextWrapper, and any other
    // value matches no branch in setBG, leaving the layout's default look.
    private var languageValue: String = ""
    // Comes from the launching intent and defaults to false, which is the first-run path from
    // SplashActivity.
    private var isFromSetting: Boolean = false
    override fun showProgress() {

    }

    override fun hideProgress() {

    }

    override fun showError(message: String) {
    }

    override fun getViewActivity(): AppCompatActivity {
        return this@StartUpActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_up)
        supportActionBar?.hide()
        isFromSetting = intent.getBooleanExtra("is_from_setting",false)
        initViews()
    }

    private fun initViews(){
        languageValue = ContextWrapper.getLanguage(getViewActivity())
        setBG()
        english.setOnClickListener {
            languageValue = "en"
            setBG()
        }
        arabic.setOnClickListener {
            languageValue = "ar"
            setBG()
        }
        fab.setOnClickListener {
            // The locale is stored before the task is cleared, so the activity started next is
            // created in the chosen language.
            ContextWrapper.setNewLocale(getViewActivity(), languageValue)
            finishAffinity()
            if(isFromSetting){
                startActivity(Intent(getViewActivity(), MainActivity::class.java))
            }else{
                // Only the first-run path records this; SplashActivity reads it to skip this
                // screen on later launches.
                Utils.savePreferencesBoolean(getViewActivity(), "is_language_selected", true)
                startActivity(Intent(getViewActivity(), LoginActivity::class.java))
            }
        }

    }

    private fun setBG(){
        when(languageValue){
            "en" -> {
                english.background = ContextCompat.getDrawable(getViewActivity(), R.drawable.white_round_rect)
                arabic.background = ContextCompat.getDrawable(getViewActivity(), R.drawable.white_border_round_rect)
                english.setTextColor(ContextCompat.getColor(getViewActivity(), R.color.colorPrimary))
                arabic.setTextColor(ContextCompat.getColor(getViewActivity(), R.color.white))
                // The FAB follows the reading direction of the chosen language: left-to-right for
                // English, right-to-left for Arabic.
                fab.layoutDirection = View.LAYOUT_DIRECTION_LTR
                // The heading is set directly here, so it changes on each tap without waiting for
                // the new locale to be applied.
                tvSelectLanguage.text =  "Select Your Language"
            }
            "ar" -> {
                english.background = ContextCompat.getDrawable(getViewActivity(), R.drawable.white_border_round_rect)
                arabic.background = ContextCompat.getDrawable(getViewActivity(), R.drawable.white_round_rect)
                english.setTextColor(ContextCompat.getColor(getViewActivity(), R.color.white))
                arabic.setTextColor(ContextCompat.getColor(getViewActivity(), R.color.colorPrimary))
                fab.layoutDirection = View.LAYOUT_DIRECTION_RTL
                // This is the heading shown while Arabic is the selected choice.
                tvSelectLanguage.text =  "اختر لغتك"
            }
        }
    }

}
