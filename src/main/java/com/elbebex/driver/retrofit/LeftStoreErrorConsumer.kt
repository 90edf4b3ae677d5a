/*
 * Forwards every error the Rx stream delivers, unchanged, to the supplied callback lambda.
 */
package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

class LeftStoreErrorConsumer<T>(private val callback: (error: Throwable) -> Unit) :
        Consumer<Throwable> {
    override fun accept(error: Throwable) {
        callback(error)
    }
}
