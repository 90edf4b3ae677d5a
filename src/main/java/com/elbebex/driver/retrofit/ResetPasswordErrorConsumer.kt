/*
 * Adapts the given lambda into an RxJava Consumer that relays each error unchanged.
 */
package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

class ResetPasswordErrorConsumer<T>(private val callback: (error: Throwable) -> Unit) :
        Consumer<Throwable> {
    override fun accept(error: Throwable) {
        callback(error)
    }
}
