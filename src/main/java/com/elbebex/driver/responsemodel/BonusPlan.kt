/*
 * Gson model for a JSON object whose "plans" array becomes a list of Plan entries, where both the
 * list and each element are nullable and the list defaults to null.
 */
package com.elbebex.driver.responsemodel

import com.google.gson.annotations.SerializedName

data class BonusPlan(
    @SerializedName("plans")
    val plans: List<Plan?>? = null
) {
    /**
     * Each field mirrors one snake_case JSON key, and cashAmount is typed Any?, so Gson's default
     * object handling yields a Double for a JSON number and a String for JSON text.
     */
    data class Plan(
        @SerializedName("id")
        val id: Int?,
        @SerializedName("plan_desc")
        val planDesc: String?,
        @SerializedName("type")
        val type: Int?,
        @SerializedName("start_date")
        val startDate: String?,
        @SerializedName("end_date")
        val endDate: String?,
        @SerializedName("cash_amount")
        val cashAmount: Any?,
        @SerializedName("nof_trips")
        val nofTrips: Int?,
        @SerializedName("bonus")
        val bonus: Int?,
        @SerializedName("company_id")
        val companyId: Int?,
        @SerializedName("created_at")
        val createdAt: String?,
        @SerializedName("updated_at")
        val updatedAt: String?,
        @SerializedName("recursive")
        val recursive: Int?,
        @SerializedName("completed_trips")
        val completedTrips: Int?,
        @SerializedName("plan_desc_ar")
        val planDescAr: String?
    )
}
