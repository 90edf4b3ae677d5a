/*
 * Wraps a response payload: a required token plus an optional CompanyDetails, which is null when
 * company_details is absent.
 */
package com.elbebex.driver.responsemodel

import com.google.gson.annotations.SerializedName

data class Data(
        @SerializedName("token")
        val token: String,
        @SerializedName("company_details")
        val company_details: CompanyDetails? = null
)
