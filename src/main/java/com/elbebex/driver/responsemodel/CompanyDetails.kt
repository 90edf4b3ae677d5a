/*
 * Holds one company record for Gson to read from JSON, with each property bound to its snake_case
 * key through SerializedName; Data carries it under company_details.
 */
package com.elbebex.driver.responsemodel

import com.google.gson.annotations.SerializedName

/**
 * Status fields such as is_active and verified are typed as strings, not booleans. Only phone, id,
 * email and verification_token are declared non-null, and every other field defaults to null.
 */
data class CompanyDetails(
        @SerializedName("is_active")
        val isActive: String? = null,
        @SerializedName("updated_at")
        val updatedAt: String? = null,
        @SerializedName("phone")
        val phone: String,
        @SerializedName("id_card")
        val idCard: String? = null,
        @SerializedName("name")
        val name: String? = null,
        @SerializedName("verified")
        val verified: String? = null,
        @SerializedName("created_at")
        val createdAt: String? = null,
        @SerializedName("profile_picture")
        val profilePicture: String? = null,
        @SerializedName("otp")
        val otp: String? = null,
        @SerializedName("id")
        val id: Long,
        @SerializedName("email")
        val email: String,
        @SerializedName("verification_token")
        val verification_token: String
)
