package com.elbebex.driver.responsemodel

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Body of GetReferralPlan. plan stays null when the server has no referral plan.
 */
data class ReferrelPlanResponse(
    @Expose
    @SerializedName("plan")
    val plan: Plan? = null
) {
    /**
     * Parcelable because it is handed to EarnExtraMoneyActivity as the "plan" extra. image is a
     * path below the server's /storage/.
     */
    @Parcelize
    data class Plan(
        @Expose
        @SerializedName("image")
        val image: String? = null,
        @Expose
        @SerializedName("title_en")
        val titleEn: String? = null,
        @Expose
        @SerializedName("title_ar")
        val titleAr: String? = null,
        @Expose
        @SerializedName("text_en")
        val textEn: String? = null,
        @Expose
        @SerializedName("text_ar")
        val textAr: String? = null
    ) : Parcelable
}
