/*
 * Holds a JSON body naming a driver and a request by id.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * driverId defaults to 0 when unset.
 */
data class CancelOrderRequest(

    @field:SerializedName("driver_id")
    @field:Expose
    var driverId: Int = 0,

    @field:SerializedName("req_id")
    @field:Expose
    var requestId: String? = null
)
