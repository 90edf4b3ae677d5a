/*
 * Adapts a plain Kotlin lambda to RxJava's Consumer so errors reach it unchanged.
 */
package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

class LoginErrorConsumer<T>(private val callback: (error: Throwable) -> Unit) :
    Consumer<Throwable> {
    override fun accept(error: Throwable) {
        callback(error)
    }
}
