/*
 * Gson body with an order id and a language string, sent under the keys order_id and language.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class GetInvoiceRequest(
    @SerializedName("order_id")
    @Expose
    var orderId: String? = null,
    @SerializedName("language")
    @Expose
    var language: String? = null
)
