/*
 * Wraps a reply whose only field is an optional message string.
 */
package com.elbebex.driver.responsemodel

import com.google.gson.annotations.SerializedName

data class InvoiceResponse(
        @SerializedName("message")
        val message: String? = null
) {

}
