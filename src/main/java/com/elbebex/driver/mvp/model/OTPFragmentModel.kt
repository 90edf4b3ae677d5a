/*
 * Holds a private domain holder, an OTP request and an OTP verification request, all created once
 * per model instance.
 */
package com.elbebex.driver.mvp.model

import android.content.Context

import com.elbebex.driver.base.BaseViewModel
import com.elbebex.driver.mvp.domain.OTPFragmentDomain
import com.elbebex.driver.requestmodel.OTPRequest
import com.elbebex.driver.requestmodel.VerifyOTPRequest

class OTPFragmentModel(mContext: Context) : BaseViewModel(mContext) {

    private var domain: OTPFragmentDomain = OTPFragmentDomain()

    val otpFragmentDomain: OTPFragmentDomain
        get() = domain

    val otpRequest = OTPRequest()

    /**
     * Returns otpRequest, which is also public as a property, so both routes reach one shared
     * object.
     */
    fun getOTPRequest(): OTPRequest {
        return otpRequest
    }

    val verifyOTPRequest = VerifyOTPRequest()
}
