package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Coordinates travel as strings under loc_latitude and loc_longitude; the app's Gson sends null
 * fields as null.
 */
data class UpdateDriverLocationRequest(
    @Expose
    @SerializedName("driver_id")
    var driverId: String? = null,
    @Expose
    @SerializedName("loc_latitude")
    var lat: String? = null,
    @Expose
    @SerializedName("loc_longitude")
    var lng: String? = null
)
