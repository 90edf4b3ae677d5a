package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Unset driverId and amount go out as 0 and 0.0, and a null reqId as null.
 */
data class SubmitBidRequest(
    @Expose
    @SerializedName("driver_id")
    var driverId: Int = 0,
    @Expose
    @SerializedName("req_id")
    var reqId: String? = null,
    @Expose
    @SerializedName("amount")
    var amount: Double = 0.0,
)
