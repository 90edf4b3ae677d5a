package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * An unset driverId is still sent as 0; a null requestId is sent as null.
 */
data class LeftStoreRequest(
    @Expose @SerializedName("driver_id")
    var driverId: Int = 0,

    @Expose @SerializedName("req_id")
    var requestId: String? = null
)
