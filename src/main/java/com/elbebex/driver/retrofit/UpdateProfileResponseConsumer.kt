/*
 * Turns a lambda into an RxJava Consumer that receives each EditProfileResponse from the stream
 * and passes it on unchanged.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.responsemodel.EditProfileResponse
import io.reactivex.functions.Consumer

class UpdateProfileResponseConsumer<T>(private val callback: (response: EditProfileResponse) -> Unit) :
        Consumer<EditProfileResponse> {
    override fun accept(response: EditProfileResponse) {
        callback(response)
    }
}
