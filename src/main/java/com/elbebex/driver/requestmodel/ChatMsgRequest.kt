package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Both fields are nullable, and either one left null is sent as an explicit JSON null.
 */
data class ChatMsgRequest(
    @Expose
    @SerializedName("order_id")
    var orderId: String? = null,
    @Expose
    @SerializedName("msg")
    var msg: String? = null
)
