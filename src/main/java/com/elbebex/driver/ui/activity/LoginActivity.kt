/*
 * Sign-in screen. On creation it shows the login fragment in the frame without a back arrow in the
 * toolbar. When the listener callback delivers a phone number, it swaps in the OTP fragment for
 * that number.
 */
package com.elbebex.driver.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elbebex.driver.R
import com.elbebex.driver.base.BaseActivity
import com.elbebex.driver.ui.fragment.LoginFragment
import com.elbebex.driver.ui.fragment.OtpFragment
import com.elbebex.driver.utils.replaceFragment

class LoginActivity : BaseActivity(), LoginFragment.LoginToOtpListner {

    override fun getViewActivity(): AppCompatActivity {
        return this
    }

    override fun showProgress() {

    }

    override fun hideProgress() {

    }

    override fun showError(message: String) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initializeToolbar(false)
        replaceFragment(this, LoginFragment.newInstance(), R.id.frame_layout)
    }

    /**
     * Listener callback: the phone goes to the OTP fragment's factory, and that fragment replaces
     * the login fragment in the same frame.
     */
    override fun gotoOtpScreen(phone: String) {
        replaceFragment(this, OtpFragment.newInstance(phone), R.id.frame_layout)
    }
}
