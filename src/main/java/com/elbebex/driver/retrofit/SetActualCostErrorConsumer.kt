/*
 * Relays every Throwable from the Rx chain to the callback without further handling.
 */
package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

class SetActualCostErrorConsumer<T>(private val callback: (error: Throwable) -> Unit) :
        Consumer<Throwable> {
    override fun accept(error: Throwable) {
        callback(error)
    }
}
