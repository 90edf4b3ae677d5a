package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A null driverId is left out of the JSON under Gson's default settings.
 */
data class ActiveBidRequest(

    @field:SerializedName("driver_id")
    @field:Expose
    var driverId: Long? = null
)
