/*
 * Maps a JSON user response into Kotlin objects through Gson. Gson reads the keys named in each
 * SerializedName annotation rather than the Kotlin property names. UserResponse only wraps the
 * "data" object, and Data holds the whole record as flat, read-only properties with no logic of
 * its own. Every property is nullable and defaults to null, so a key that is absent from the JSON,
 * or sent as null, leaves its property null. Callers must therefore check each value before using
 * it.
 */
package com.elbebex.driver.responsemodel

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor that
 * Gson can use, and the null defaults hold for any key the payload omits. A response with no
 * "data" key yields a UserResponse whose data is null.
 */
data class UserResponse(
    @SerializedName("data") val `data`: Data? = null,
) {
    /**
     * Fields typed Any? take whatever JSON shape arrives: Gson's default handling gives a String
     * for text, a Double for any number (so 5 reads back as 5.0), a Boolean, a List, or a map for
     * a nested object, and callers must cast before use. Fields such as balance, bonusCash and
     * driverRating are Strings, so numeric use needs parsing first. Flag-like fields such as
     * isActive are Ints and are compared as numbers rather than Booleans. As a data class, its
     * equals and hashCode cover every listed property, so two records are equal only when all
     * fields match.
     */
    data class Data(
        @SerializedName("id") val id: Long? = null,
        @SerializedName("citc_id") val citcId: Any?=null,
        @SerializedName("citc_error") val citcError: Any? = null,
        @SerializedName("first_name") val firstName: String? = null,
        @SerializedName("last_name") val lastName: String? = null,
        @SerializedName("phone") val phone: String? = null,
        @SerializedName("email") val email: String? = null,
        @SerializedName("balance") val balance: String? = null,
        @SerializedName("password") val password: String? = null,
        @SerializedName("picture") val picture: String? = null,
        @SerializedName("bio") val bio: Any? = null,
        @SerializedName("address") val address: String? = null,
        @SerializedName("city") val city: Any? = null,
        @SerializedName("country") val country: Int? = null,
        @SerializedName("dob") val dob: String? = null,
        @SerializedName("device_token") val deviceToken: String? = null,
        @SerializedName("food_device_token") val foodDeviceToken: String? = null,
        @SerializedName("device_type") val deviceType: String? = null,
        @SerializedName("version") val version: Any? = null,
        @SerializedName("language") val language: String? = null,
        @SerializedName("neglected") val neglected: Int? = null,
        @SerializedName("rejected") val rejected: Int? = null,
        @SerializedName("login_by") val loginBy: Any? = null,
        @SerializedName("token") val token: Any? = null,
        @SerializedName("user_token") val userToken: String? = null,
        @SerializedName("email_activation") val emailActivation: Int? = null,
        @SerializedName("token_expiry") val tokenExpiry: Any? = null,
        @SerializedName("created_at") val createdAt: String? = null,
        @SerializedName("updated_at") val updatedAt: String? = null,
        @SerializedName("is_active") val isActive: Int? = null,
        @SerializedName("is_available") val isAvailable: Int? = null,
        @SerializedName("food_online") val foodOnline: Int? = null,
        @SerializedName("latitude") val latitude: Double? = null,
        @SerializedName("longitude") val longitude: Double? = null,
        @SerializedName("comment") val comment: String? = null,
        @SerializedName("is_approved") val isApproved: Int? = null,
        @SerializedName("type") val type: Int? = null,
        @SerializedName("allow_other_car_type_request") val allowOtherCarTypeRequest: Int? = null,
        @SerializedName("rec_mob") val recMob: Any? = null,
        @SerializedName("activation_code") val activationCode: Any? = null,
        @SerializedName("optin") val optin: Int? = null,
        @SerializedName("by_hour") val byHour: Int? = null,
        @SerializedName("timezone") val timezone: String? = null,
        @SerializedName("deleted_at") val deletedAt: Any? = null,
        @SerializedName("rate") val rate: Double? = null,
        @SerializedName("rate_count") val rateCount: Int? = null,
        @SerializedName("driver_rating") val driverRating: String? = null,
        @SerializedName("iban") val iban: String? = null,
        @SerializedName("captainIdentityNumber") val captainIdentityNumber: String? = null,
        @SerializedName("priority") val priority: Int? = null,
        @SerializedName("region_id") val regionId: Int? = null,
        @SerializedName("company_id") val companyId: Int? = null,
        @SerializedName("saudi_rel") val saudiRel: Any? = null,
        @SerializedName("work_visa") val workVisa: Any? = null,
        @SerializedName("test_account") val testAccount: Int? = null,
        @SerializedName("penalties") val penalties: Int? = null,
        @SerializedName("old_company") val oldCompany: Int? = null,
        @SerializedName("flaged") val flaged: Int? = null,
        @SerializedName("referral") val referral: Any? = null,
        @SerializedName("bonus_date") val bonusDate: String? = null,
        @SerializedName("bonus_id") val bonusId: Int? = null,
        @SerializedName("bonus_trips") val bonusTrips: Int? = null,
        @SerializedName("bonus_cash") val bonusCash: String? = null,
        @SerializedName("supervisor_id") val supervisorId: Int? = null
    )
}
