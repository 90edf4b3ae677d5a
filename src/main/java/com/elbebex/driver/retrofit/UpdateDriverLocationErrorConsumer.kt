/*
 * Forwards each Throwable from the Rx stream, as received, to the supplied callback lambda.
 */
package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

class UpdateDriverLocationErrorConsumer<T>(private val callback: (error: Throwable) -> Unit) :
        Consumer<Throwable> {
    override fun accept(error: Throwable) {
        callback(error)
    }
}
