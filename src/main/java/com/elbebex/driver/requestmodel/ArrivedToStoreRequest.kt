/*
 * Holds one JSON body pairing a driver id and request id with string coordinates.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * An unset driverId stays 0, a non-null Int, so it is always written.
 */
data class ArrivedToStoreRequest(

    @field:SerializedName("driver_id")
    @field:Expose
    var driverId: Int = 0,

    @field:SerializedName("req_id")
    @field:Expose
    var requestId: String? = null,

    @field:SerializedName("lng")
    @field:Expose
    var lng: String? = null,

    @field:SerializedName("lat")
    @field:Expose
    var lat: String? = null
)
