package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The app's Gson serializes nulls, so a null driverId is sent as an explicit null.
 */
data class ActiveBidRequest(

    @field:SerializedName("driver_id")
    @field:Expose
    var driverId: Long? = null
)
