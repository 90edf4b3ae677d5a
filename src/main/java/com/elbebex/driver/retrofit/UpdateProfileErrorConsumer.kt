/*
 * Relays each Throwable emitted on the Rx chain straight to the callback lambda.
 */
package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

class UpdateProfileErrorConsumer<T>(private val callback: (error: Throwable) -> Unit) :
        Consumer<Throwable> {
    override fun accept(error: Throwable) {
        callback(error)
    }
}
