/*
 * Acts as an RxJava success consumer that takes only the message field of the
 * BaseResponse<String>, runs it through EncryptionUtils.decrypt_data, and passes the resulting
 * string to the callback, so the callback never sees the raw response.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.base.BaseResponse
import com.elbebex.driver.utils.EncryptionUtils
import io.reactivex.functions.Consumer

class CheckVersionResponseConsumer<T>(private val callback: (result: String) -> Unit) : Consumer<BaseResponse<String>> {
    override fun accept(response: BaseResponse<String>) {
        callback(EncryptionUtils.decrypt_data(response.message))
    }
}
