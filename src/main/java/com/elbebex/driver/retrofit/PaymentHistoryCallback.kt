/*
 * Routes a Retrofit call's network failures to onError and every finished response, as raw text,
 * to onSuccess.
 */
package com.elbebex.driver.retrofit

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentHistoryCallback(
    private val onError: (throwable: Throwable) -> Unit,
    private val onSuccess: (data: String?) -> Unit
) :
    Callback<ResponseBody> {

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) = onError(t)

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // body() is null for non-2xx replies, so onSuccess then gets null; string() consumes the
        // body, so it can be read only once.
        val data: String? = response.body()?.string()
        onSuccess(data)
    }
}
