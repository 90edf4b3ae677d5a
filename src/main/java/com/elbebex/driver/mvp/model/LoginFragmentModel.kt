/*
 * Holds a private domain holder exposed as a read-only property, a public login request, and an
 * OTP request reachable only through an accessor function.
 */
package com.elbebex.driver.mvp.model

import android.content.Context

import com.elbebex.driver.base.BaseViewModel
import com.elbebex.driver.mvp.domain.LoginFragmentDomain
import com.elbebex.driver.requestmodel.LoginRequest
import com.elbebex.driver.requestmodel.OTPRequest

class LoginFragmentModel(mContext: Context) : BaseViewModel(mContext) {

    private var domain: LoginFragmentDomain = LoginFragmentDomain()

    val loginFragmentDomain: LoginFragmentDomain
        get() = domain


    val loginRequest = LoginRequest()
    /**
     * Named differently from its accessor and kept private, so getOTPRequest below is the only
     * outside path to it.
     */
    private val sendOTPRequest = OTPRequest()

    fun getOTPRequest(): OTPRequest {
        return sendOTPRequest
    }
}
