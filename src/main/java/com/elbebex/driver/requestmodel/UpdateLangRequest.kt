/*
 * Holds a language code and a company id; an unset company_id goes out as 0, not null.
 */
package com.elbebex.driver.requestmodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UpdateLangRequest (
    @Expose
    @SerializedName("lang_code")
    var lang_code: String? = null,
    @Expose
    @SerializedName("company_id")
    var company_id: Long = 0L
)
