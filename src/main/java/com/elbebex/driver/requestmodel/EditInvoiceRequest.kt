/*
 * Gson body that pairs an actual cost, kept as a string, with a request id sent as req_id.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class EditInvoiceRequest(

    @SerializedName("actual_cost")
    @Expose
    var actualCost: String? = null,
    @SerializedName("req_id")
    @Expose
    var requestId: String? = null
)
