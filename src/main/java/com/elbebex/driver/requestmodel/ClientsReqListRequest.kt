/*
 * Holds a JSON body of a driver id, latitude and longitude, all strings.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * driverId here is a nullable String, not an Int as in other request bodies.
 */
data class ClientsReqListRequest(
        @Expose
        @SerializedName("driver_id")
        var driverId: String? = null,
        @Expose
        @SerializedName("latitude")
        var latitude: String? = null,
        @Expose
        @SerializedName("longitude")
        var longitude: String? = null
)
