/*
 * Forwards each Throwable from the Rx chain unchanged to the callback lambda.
 */
package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

class PreviousRequestErrorConsumer<T>(private val callback: (error: Throwable) -> Unit) :
        Consumer<Throwable> {
    override fun accept(error: Throwable) {
        callback(error)
    }
}
