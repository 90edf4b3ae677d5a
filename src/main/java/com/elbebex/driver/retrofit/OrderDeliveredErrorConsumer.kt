/*
 * Forwards each Throwable from the Rx chain to the callback, adding no handling of its own.
 */
package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

class OrderDeliveredErrorConsumer<T>(private val callback: (error: Throwable) -> Unit) :
        Consumer<Throwable> {
    override fun accept(error: Throwable) {
        callback(error)
    }
}
