/*
 * Acts as an RxJava success consumer that passes each ClientReqListResponse it receives directly
 * to the supplied callback, without inspecting or changing it.
 */
package com.elbebex.driver.retrofit

import com.elbebex.driver.responsemodel.ClientReqListResponse
import io.reactivex.functions.Consumer

class BidSubmitedRequestConsumer<T>(private val callback: (result: ClientReqListResponse) -> Unit) : Consumer<ClientReqListResponse> {
    override fun accept(response: ClientReqListResponse) {
        callback(response)
    }
}
