/*
 * Prints the stack trace of any error reaching the server location timer's subscriber.
 */
package com.elbebex.driver.service

import io.reactivex.functions.Consumer

object ServerObserverErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }
}
