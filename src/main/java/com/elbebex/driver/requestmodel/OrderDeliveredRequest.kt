/*
 * Pairs driver_id with req_id for a delivered order; an unset driverId is still serialized as 0.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class OrderDeliveredRequest(
    @Expose @SerializedName("driver_id")
    var driverId: Int = 0,

    @Expose @SerializedName("req_id")
    var requestId: String? = null
)
