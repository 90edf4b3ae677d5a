/*
 * Hosts the forgot-password flow. The activity creates its presenter, asks it for the fragment for
 * the forgot-password layout and places that fragment in the frame. The presenter's bus
 * registration follows the lifecycle: it is registered in onResume and removed in onStop. Bus
 * events therefore reach it between resume and stop.
 */
package com.elbebex.driver.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elbebex.driver.R
import com.elbebex.driver.base.BaseActivity
import com.elbebex.driver.mvp.presenter.ForgotPasswordPresenter
import com.elbebex.driver.mvp.presenter.ForgotPasswordPresenterImpl
import com.elbebex.driver.utils.replaceFragment

class ForgotPasswordActivity : BaseActivity(), ForgotPasswordPresenter.View {

    private fun initViews() {
        presenter = ForgotPasswordPresenterImpl(this)
        replaceFragment(this, presenter.provideFragment(R.layout.fragment_forgot_password), R.id.frame_layout)
    }

    /**
     * Assigned in initViews during onCreate; onResume uses it, which works because Android runs
     * onCreate first.
     */
    lateinit var presenter: ForgotPasswordPresenterImpl

    override fun showProgress() {

    }

    override fun showError(message: String) {

    }

    override fun hideProgress() {

    }

    override fun noInternetConnectionAvailable() {

    }

    override fun getViewActivity(): AppCompatActivity {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        initializeToolbar(true)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Registration happens again on each resume, matching the unregister in every onStop.
        presenter.registerBus()
    }

    override fun onStop() {
        presenter.unRegisterBus()
        super.onStop()
    }

}
