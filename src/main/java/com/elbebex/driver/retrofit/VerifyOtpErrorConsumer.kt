/*
 * Forwards each error from the Rx stream unchanged to the callback lambda.
 */
package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

class VerifyOtpErrorConsumer<T>(private val callback: (error: Throwable) -> Unit) :
        Consumer<Throwable> {
    override fun accept(error: Throwable) {
        callback(error)
    }
}
