/*
 * Sets actual_cost for the request named by req_id; the cost goes out as a string, not a number.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class SetActualCostRequest(
    @Expose @SerializedName("req_id")
    var requestId: String? = null,

    @Expose @SerializedName("actual_cost")
    var actualCost: String? = null
)
