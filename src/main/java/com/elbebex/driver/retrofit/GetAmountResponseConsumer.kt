/*
 * Acts as an RxJava success consumer that passes each GetAmountResponse it receives directly to
 * the supplied callback, unchanged.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.responsemodel.GetAmountResponse
import io.reactivex.functions.Consumer

class GetAmountResponseConsumer<T>(private val callback: (result: GetAmountResponse) -> Unit) : Consumer<GetAmountResponse> {
    override fun accept(response: GetAmountResponse) {
        callback(response)
    }
}
