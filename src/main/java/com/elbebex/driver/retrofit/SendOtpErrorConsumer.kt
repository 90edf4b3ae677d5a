package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

/**
 * Adapts the lambda to Consumer, and the Throwable passes through without change.
 */
class SendOtpErrorConsumer<T>(private val callback: (error: Throwable) -> Unit) :
    Consumer<Throwable> {
    override fun accept(error: Throwable) {
        callback(error)
    }
}
