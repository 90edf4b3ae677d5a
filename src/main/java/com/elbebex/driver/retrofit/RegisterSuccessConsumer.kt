/*
 * Adapts a lambda to RxJava's Consumer, passing each SignUpResponse emitted by the stream straight
 * through without checking its contents.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.responsemodel.SignUpResponse
import io.reactivex.functions.Consumer

class RegisterSuccessConsumer<T>(private val callback: (response: SignUpResponse) -> Unit) :
        Consumer<SignUpResponse> {
    override fun accept(response: SignUpResponse) {
        callback(response)
    }
}
