package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Under Gson defaults, an unset driverId or bidId is dropped from the JSON rather than sent as
 * null.
 */
data class CancelBidRequest(

    @field:SerializedName("driver_id")
    @field:Expose
    var driverId: Long? = null,

    @field:SerializedName("bid_id")
    @field:Expose
    var bidId: String? = null
)
