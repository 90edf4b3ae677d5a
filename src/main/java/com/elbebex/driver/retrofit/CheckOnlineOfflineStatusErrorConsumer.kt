/*
 * Hands each RxJava error it receives straight to the supplied callback, with no filtering.
 */
package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

class CheckOnlineOfflineStatusErrorConsumer<T>(private val callback: (e: Throwable) -> Unit) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        callback(e)
    }
}
