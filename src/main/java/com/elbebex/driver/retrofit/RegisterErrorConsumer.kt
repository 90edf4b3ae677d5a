/*
 * Adapts the callback lambda to RxJava's Consumer interface, delivering each error unchanged.
 */
package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

class RegisterErrorConsumer<T>(private val callback: (error: Throwable) -> Unit) :
    Consumer<Throwable> {
    override fun accept(error: Throwable) {
        callback(error)
    }
}
