/*
 * Declares how the forgot-password flow picks the fragment for a layout id, given an optional id
 * and code.
 */
package com.elbebex.driver.mvp.presenter

import androidx.fragment.app.Fragment
import com.elbebex.driver.base.BasePresenter
import com.elbebex.driver.base.BaseView

interface ForgotPasswordPresenter:BasePresenter {
    fun provideFragment(fragment_id: Int, id: Long = 0L, otp: String = ""): Fragment

    interface View:BaseView{
        fun noInternetConnectionAvailable()
    }

}
