/*
 * Contract for the OTP screen: the presenter verifies the OTP, resends it and goes online by id,
 * while the view supplies its model and receives success callbacks.
 */
package com.elbebex.driver.mvp.presenter

import com.elbebex.driver.base.BasePresenter
import com.elbebex.driver.base.BaseView
import com.elbebex.driver.mvp.model.OTPFragmentModel

interface OTPFragmentPresenter : BasePresenter {


    fun verifyOtp()
    fun sendOtp()
    fun goOnline(id: Long)

    interface View : BaseView {


        fun doRetriveModel(): OTPFragmentModel
        fun verifyOtpSuccess()
        fun resendSuccess(msg:String)

    }

}
