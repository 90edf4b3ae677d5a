/*
 * Acts as an RxJava success consumer that passes each UserDetailResponse it receives directly to
 * the supplied callback, unchanged.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.responsemodel.UserDetailResponse
import io.reactivex.functions.Consumer

class GetProfileResponseConsumer<T>(private val callback: (result: UserDetailResponse) -> Unit) : Consumer<UserDetailResponse> {
    override fun accept(response: UserDetailResponse) {
        callback(response)
    }
}
