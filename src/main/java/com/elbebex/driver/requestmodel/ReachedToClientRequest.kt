/*
 * Sends driver_id and req_id with a position whose lng and lat are strings, so callers format the
 * coordinates before sending.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ReachedToClientRequest(
    @Expose @SerializedName("driver_id")
    var driverId: Int = 0,

    @Expose @SerializedName("req_id")
    var requestId: String? = null,

    @Expose @SerializedName("lng")
    var lng: String? = null,

    @Expose @SerializedName("lat")
    var lat: String? = null
)
