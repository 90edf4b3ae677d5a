/*
 * Passes each Throwable received from the Rx chain straight to the given callback.
 */
package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

class ListCardsLocationsErrorConsumer<T>(private val callback: (error: Throwable) -> Unit) :
        Consumer<Throwable> {
    override fun accept(error: Throwable) {
        callback(error)
    }
}
