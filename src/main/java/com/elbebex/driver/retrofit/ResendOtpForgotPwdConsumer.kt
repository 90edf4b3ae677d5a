/*
 * Wraps a lambda as an RxJava Consumer that receives each OTPResponse and passes it on unchanged.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.responsemodel.OTPResponse
import io.reactivex.functions.Consumer

class ResendOtpForgotPwdConsumer<T>(private val callback: (response: OTPResponse) -> Unit) :
        Consumer<OTPResponse> {
    override fun accept(response: OTPResponse) {
        callback(response)
    }
}
