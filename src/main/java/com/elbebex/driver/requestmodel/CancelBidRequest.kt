package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The app's Gson serializes nulls, so an unset driverId or bidId is sent as null rather than
 * dropped from the JSON.
 */
data class CancelBidRequest(

    @field:SerializedName("driver_id")
    @field:Expose
    var driverId: Long? = null,

    @field:SerializedName("bid_id")
    @field:Expose
    var bidId: String? = null
)
