/*
 * Gson body that carries a driver id, a bid id and an amount under the snake_case keys that
 * SerializedName gives.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class EditBidRequest(


    @SerializedName("driver_id")
    @Expose
    var driverId: Long? = null,
    @SerializedName("bid_id")
    @Expose
    var bidId: String? = null,
    @SerializedName("amount")
    @Expose
    var amount: Double? = null
)
