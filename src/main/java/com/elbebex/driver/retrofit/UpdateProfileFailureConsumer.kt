/*
 * Wraps a lambda as an RxJava error Consumer that passes each Throwable through unchanged.
 */
package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

class UpdateProfileFailureConsumer<T>(private val callback: (error: Throwable) -> Unit) :
        Consumer<Throwable> {
    override fun accept(error: Throwable) {
        callback(error)
    }
}
