/*
 * Adapts a lambda into RxJava's Consumer, handing each EditProfileResponse through to it with no
 * checks or changes.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.responsemodel.EditProfileResponse
import io.reactivex.functions.Consumer

class UpdateProfileConsumer<T>(private val callback: (response: EditProfileResponse) -> Unit) :
        Consumer<EditProfileResponse> {
    override fun accept(response: EditProfileResponse) {
        callback(response)
    }
}
