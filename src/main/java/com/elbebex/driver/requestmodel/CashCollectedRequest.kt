package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Under Gson defaults, a null orderId serializes to an empty JSON object.
 */
data class CashCollectedRequest(

    @Expose
    @SerializedName("order_id")
    var orderId: String? = null)
