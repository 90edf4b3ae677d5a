/*
 * Switches the forgot-password screen between its three fragments when events arrive on the
 * application event bus, placing each one in R.id.frame_layout of the view's activity. Events
 * arrive only between registerBus and unRegisterBus, and an event is ignored when the view has no
 * activity.
 */
package com.elbebex.driver.mvp.presenter

import androidx.fragment.app.Fragment
import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.ui.fragment.ForgotPasswordFragment
import com.elbebex.driver.ui.fragment.NewPasswordFragment
import com.elbebex.driver.ui.fragment.OtpFragment
import com.elbebex.driver.utils.BusEvents
import com.elbebex.driver.utils.BusEventsWithData
import com.elbebex.driver.utils.replaceFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ForgotPasswordPresenterImpl(var view: ForgotPasswordPresenter.View) : ForgotPasswordPresenter {
    /**
     * Taken from the application once, when the presenter is created; registering and
     * unregistering both use this same instance.
     */
    var mEventBus: EventBus = ElbeBexApplication.instance.eventBus
    override fun onError(message: String) {

    }

    @Subscribe
    fun onEvent(event: BusEvents.ShowForgotPasswordEvent) {
        view.viewActivity?.replaceFragment(provideFragment(R.layout.fragment_forgot_password), R.id.frame_layout)
    }

    override fun provideFragment(fragment_id: Int, id: Long, otp: String): Fragment {
        // Any other layout id falls back to the forgot-password fragment, so the first step is
        // shown for an unknown id.
        return when (fragment_id) {
            R.layout.fragment_forgot_password -> ForgotPasswordFragment.newInstance("", "")
            R.layout.fragment_new_password -> NewPasswordFragment.newInstance(id, "")
            R.layout.fragment_otp -> OtpFragment.newInstance("")
            else -> ForgotPasswordFragment.newInstance("", "")
        }
    }

    override fun registerBus() {
        mEventBus.register(this)
    }

    override fun unRegisterBus() {
        mEventBus.unregister(this)
    }

    @Subscribe
    fun onEvent(event: BusEventsWithData.ShowNewPasswordEvent) {
        // The new-password event supplies only an id, so otp keeps its empty default.
        view.viewActivity?.replaceFragment(
                provideFragment(R.layout.fragment_new_password, event.id), R.id.frame_layout)
    }

    @Subscribe
    fun onEvent(event: BusEventsWithData.ShowOTPFragment) {
        view.viewActivity?.replaceFragment(
                provideFragment(R.layout.fragment_otp, event.id, event.otp), R.id.frame_layout)
    }
}
