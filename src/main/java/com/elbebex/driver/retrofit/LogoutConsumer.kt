/*
 * Adapts a Kotlin lambda to RxJava's Consumer, handing each BaseResponse<String> from the stream
 * to it without inspecting it.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.BaseResponse
import io.reactivex.functions.Consumer

class LogoutConsumer<T>(private val callback: (response: BaseResponse<String>) -> Unit) :
    Consumer<BaseResponse<String>> {
    override fun accept(response: BaseResponse<String>) {
        callback(response)
    }
}
