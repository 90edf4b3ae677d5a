/*
 * Acts as an RxJava success consumer that passes the whole BaseResponse<String> to the callback,
 * leaving any reading of its fields to the caller.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.BaseResponse
import io.reactivex.functions.Consumer

class ChangePasswordResponseConsumer<T>(private val callback: (result: BaseResponse<String>) -> Unit) : Consumer<BaseResponse<String>> {
    override fun accept(response: BaseResponse<String>) {
        callback(response)
    }
}
