/*
 * Hands each error from the Rx chain directly to the callback lambda, with no handling added.
 */
package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

class RequestDetailErrorConsumer<T>(private val callback: (error: Throwable) -> Unit) :
        Consumer<Throwable> {
    override fun accept(error: Throwable) {
        callback(error)
    }
}
