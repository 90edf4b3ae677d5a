/*
 * Forwards each Throwable emitted by the Rx stream directly to the callback lambda.
 */
package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

class ResendOtpForgotPwdErrorConsumer<T>(private val callback: (error: Throwable) -> Unit) :
    Consumer<Throwable> {
    override fun accept(error: Throwable) {
        callback(error)
    }
}
