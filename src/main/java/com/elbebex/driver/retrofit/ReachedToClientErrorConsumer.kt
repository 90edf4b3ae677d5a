/*
 * Lets a plain lambda serve as an RxJava error Consumer, forwarding each Throwable as is.
 */
package com.elbebex.driver.retrofit

import io.reactivex.functions.Consumer

class ReachedToClientErrorConsumer<T>(private val callback: (error: Throwable) -> Unit) :
        Consumer<Throwable> {
    override fun accept(error: Throwable) {
        callback(error)
    }
}
