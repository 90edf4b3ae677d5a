package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The app's Gson serializes nulls, so a null orderId is sent as "order_id": null.
 */
data class CashCollectedRequest(

    @Expose
    @SerializedName("order_id")
    var orderId: String? = null)
