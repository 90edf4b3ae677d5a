/*
 * Forwards every Throwable the Rx stream emits to the supplied callback as is.
 */
package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

class RejectCancelErrorConsumer<T>(private val callback: (error: Throwable) -> Unit) :
        Consumer<Throwable> {
    override fun accept(error: Throwable) {
        callback(error)
    }
}
