/*
 * Describes, as Kotlin data classes, the JSON body that Gson reads for an active bid. The top
 * level holds a flag and an optional Bid. The Bid nests the Request it answers and the Client, and
 * the Request nests two location objects and an optional Restaurant. Each @SerializedName ties a
 * property to its JSON key, so properties can be renamed but the annotation strings must keep
 * matching the server. Every class is also @Parcelize Parcelable, so the whole tree can be written
 * to a Parcel (for example inside a Bundle) and rebuilt; this works only because every nested type
 * is itself Parcelable.
 */
package com.elbebex.driver.responsemodel

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Because both parameters have defaults, Kotlin emits a no-argument constructor, so a body missing
 * "bis_exists" or "bid" yields bisExists 0 and bid null. The flag is an Int, not a Boolean, and
 * nothing here ties it to bid, so callers reading bid must handle null even when bisExists is
 * non-zero.
 */
@Parcelize
data class ActiveBidResponse (
    @SerializedName("bis_exists")
    val bisExists: Int = 0,
    @SerializedName("bid")
    val bid: Bid? = null
) : Parcelable {
    /**
     * One bid with its request and client. The "_id" key maps to a String id while driverId is an
     * Int; Request.driverId is a nullable String, so comparing the two driver ids needs a
     * conversion first. amount is the only parameter here with a default, so every other argument
     * must be supplied when a Bid is built in Kotlin.
     */
    @Parcelize
    data class Bid(
        @SerializedName("amount")
        val amount: Double? = null,
        @SerializedName("created_at")
        val createdAt: String,
        @SerializedName("driver_id")
        val driverId: Int,
        @SerializedName("_id")
        val id: String,
        @SerializedName("req_id")
        val reqId: String,
        @SerializedName("request")
        val request: Request,
        @SerializedName("client")
        val client: Client,
        @SerializedName("status")
        val status: Int,
        @SerializedName("updated_at")
        val updatedAt: String
    ) : Parcelable {

        /**
         * Timestamps such as createdAt, updatedAt and requestTime stay raw Strings, so any parsing
         * or time-zone handling is left to the caller. Price fields come in mixed types:
         * orderEstimatedPrice is a String while totalInvoice, lowerLimit and higherLimit are
         * nullable Doubles, which stay null when the key is absent or null in the JSON.
         */
        @Parcelize
        data class Request(
            @SerializedName("city")
            val city: String,
            @SerializedName("client_id")
            val clientId: Int,
            @SerializedName("created_at")
            val createdAt: String,
            @SerializedName("delivery_address")
            val deliveryAddress: String,
            @SerializedName("dest_location")
            val destLocation: DestLocation,
            @SerializedName("driver_id")
            val driverId: String? = null,
            @SerializedName("drivers_count")
            val driversCount: Int,
            @SerializedName("_id")
            val id: String,
            @SerializedName("nofBids")
            val nofBids: Int,
            @SerializedName("order_comments")
            val orderComments: String,
            @SerializedName("order_details")
            val orderDetails: String,
            @SerializedName("order_estimated_price")
            val orderEstimatedPrice: String,
            @SerializedName("order_id")
            val orderId: Int,
            @SerializedName("payment_card")
            val paymentCard: String,
            @SerializedName("payment_type")
            val paymentType: String,
            @SerializedName("promo_code")
            val promoCode: String,
            @SerializedName("promo_id")
            val promoId: String? = null,
            @SerializedName("request_time")
            val requestTime: String,
            @SerializedName("source_location")
            val sourceLocation: SourceLocation,
            @SerializedName("status")
            val status: Int,
            @SerializedName("store_address")
            val storeAddress: String,
            @SerializedName("store_name")
            val storeName: String,
            @SerializedName("updated_at")
            val updatedAt: String,
            @SerializedName("total_invoice")
            val totalInvoice: Double? = null,
            @SerializedName("lower_limit")
            val lowerLimit: Double? = null,
            @SerializedName("higher_limit")
            val higherLimit: Double? = null,
            @SerializedName("restaurant")
            val restaurant: Restaurant? = null,
            @SerializedName("cancellation_requested")
            val cancellationRequested: Int? = null
            ) : Parcelable {

            // Location as a type string plus a coordinates list; neither the length nor the order
            // of the list is checked here, so code indexing coordinates[0] or coordinates[1] must
            // guard against a shorter list. Parcelling writes the List<Double> element by element
            // and restores it in the same order.
            @Parcelize
            data class DestLocation(
                @SerializedName("coordinates")
                val coordinates: List<Double>,
                @SerializedName("type")
                val type: String
            ) : Parcelable

            // Same fields as DestLocation but a distinct type, so one cannot be passed where the
            // other is expected. Data-class equals also returns false across the two types, even
            // for identical coordinates.
            @Parcelize
            data class SourceLocation(
                @SerializedName("coordinates")
                val coordinates: List<Double>,
                @SerializedName("type")
                val type: String
            ) : Parcelable

            // Every field is nullable and none has a default, so a partial restaurant object still
            // parses with the missing keys left null. The caller must pick between nameEn/nameAr
            // and descEn/descAr and null-check the result. companyPercent and minOrder arrive as
            // Strings, so numeric use needs parsing.
            @Parcelize
            data class Restaurant(
                @SerializedName("id")
                val id: Int?,
                @SerializedName("name_en")
                val nameEn: String?,
                @SerializedName("name_ar")
                val nameAr: String?,
                @SerializedName("desc_en")
                val descEn: String?,
                @SerializedName("desc_ar")
                val descAr: String?,
                @SerializedName("company_percent")
                val companyPercent: String?,
                @SerializedName("min_order")
                val minOrder: String?,
                @SerializedName("image")
                val image: String?,
                @SerializedName("phone_number")
                val phoneNumber: String?,
                @SerializedName("website_url")
                val websiteUrl: String?,
                @SerializedName("taxes")
                val taxes: Int?,
                @SerializedName("created_at")
                val createdAt: String?,
                @SerializedName("updated_at")
                val updatedAt: String?,
                @SerializedName("has_menu")
                val hasMenu: Int?
            ): Parcelable

        }

        /**
         * Client profile keyed by "id" as an Int, unlike the "_id" Strings used by Bid and
         * Request. credit, debt, penalties and inviteTripBalance are Doubles, but
         * inviteCodeBalance is a String. blocked, isReferee, isVerified and validEmail are Ints
         * rather than Booleans, so callers compare them as numbers.
         */
        @Parcelize
        data class Client(
            @SerializedName("blocked")
            val blocked: Int,
            @SerializedName("city")
            val city: String,
            @SerializedName("created_at")
            val createdAt: String,
            @SerializedName("credit")
            val credit: Double,
            @SerializedName("customer_name")
            val customerName: String,
            @SerializedName("debt")
            val debt: Double,
            @SerializedName("deleted_at")
            val deletedAt: String? = null,
            @SerializedName("device_token")
            val deviceToken: String,
            @SerializedName("device_type")
            val deviceType: String,
            @SerializedName("email")
            val email: String,
            @SerializedName("food_device_token")
            val foodDeviceToken: String,
            @SerializedName("food_device_type")
            val foodDeviceType: String,
            @SerializedName("gender")
            val gender: String,
            @SerializedName("id")
            val id: Int,
            @SerializedName("invite_code")
            val inviteCode: String,
            @SerializedName("invite_code_balance")
            val inviteCodeBalance: String,
            @SerializedName("invite_trip_balance")
            val inviteTripBalance: Double,
            @SerializedName("is_referee")
            val isReferee: Int,
            @SerializedName("is_verified")
            val isVerified: Int,
            @SerializedName("language")
            val language: String? = null,
            @SerializedName("last_login")
            val lastLogin: String? = null,
            @SerializedName("password")
            val password: String,
            @SerializedName("penalties")
            val penalties: Double,
            @SerializedName("phone")
            val phone: String,
            @SerializedName("picture")
            val picture: String? = null,
            @SerializedName("promo_count")
            val promoCount: Int,
            @SerializedName("rate")
            val rate: Double,
            @SerializedName("rate_count")
            val rateCount: Int,
            @SerializedName("referred_by")
            val referredBy: String? = null,
            @SerializedName("sms_code")
            val smsCode: String,
            @SerializedName("updated_at")
            val updatedAt: String,
            @SerializedName("user_token")
            val userToken: String,
            @SerializedName("valid_email")
            val validEmail: Int,
            @SerializedName("version")
            val version: String? = null
        ) : Parcelable
    }
}
