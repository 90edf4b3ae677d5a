/*
 * Adapts a lambda to RxJava's Consumer so each error is forwarded to it unchanged.
 */
package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

class SubmitBidErrorConsumer<T>(private val callback: (error: Throwable) -> Unit) :
        Consumer<Throwable> {
    override fun accept(error: Throwable) {
        callback(error)
    }
}
