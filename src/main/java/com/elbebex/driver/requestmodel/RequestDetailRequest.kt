package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Keyed by order_id, whereas most other requests here use req_id.
 */
data class RequestDetailRequest(
    @Expose @SerializedName("order_id")
    var orderId: String? = null
)
