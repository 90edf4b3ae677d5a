/*
 * Wraps a lambda as an RxJava Consumer that forwards each error unchanged.
 */
package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

class LogoutErrorConsumer<T>(private val callback: (error: Throwable) -> Unit) :
    Consumer<Throwable> {
    override fun accept(error: Throwable) {
        callback(error)
    }
}
