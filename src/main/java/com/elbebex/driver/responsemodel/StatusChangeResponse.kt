/*
 * Describes the JSON body of a status-change reply as Kotlin data classes that Gson fills by the
 * key named in each @SerializedName, so a property can be renamed without changing which key it
 * reads. The outer response wraps one optional order record, which nests four location classes of
 * identical shape. There is no logic here; callers read the parsed values directly.
 */
package com.elbebex.driver.responsemodel

import com.google.gson.annotations.SerializedName

/**
 * The only field, request, defaults to null, so callers must check it before reading any order
 * data.
 */
data class StatusChangeResponse(
    @SerializedName("request")
    val request: Request? = null
) {
    /**
     * One order record. Money-like values arrive in mixed types: acceptedBid, actualCost and
     * orderEstimatedPrice are strings, deliveryCharges is an Int, taxes is a Double and
     * totalInvoice is a nullable Double, so arithmetic across them needs explicit conversion.
     * promoId is typed Any so it can hold a value of any JSON type.
     */
    data class Request(
        @SerializedName("accepted_bid")
        val acceptedBid: String,
        @SerializedName("actual_cost")
        val actualCost: String,
        @SerializedName("is_paid")
        val isPaid: Int = 0,
        @SerializedName("taxes")
        val taxes: Double = 0.0,
        @SerializedName("total_invoice")
        val totalInvoice: Double? = null,
        @SerializedName("arrived_location")
        val arrivedLocation: ArrivedLocation,
        @SerializedName("arrived_time")
        val arrivedTime: Int,
        @SerializedName("city")
        val city: String,
        @SerializedName("client_id")
        val clientId: Int,
        @SerializedName("created_at")
        val createdAt: String,
        @SerializedName("delivery_address")
        val deliveryAddress: String,
        @SerializedName("delivery_charges")
        val deliveryCharges: Int,
        @SerializedName("delivery_time")
        val deliveryTime: Int,
        @SerializedName("dest_location")
        val destLocation: DestLocation,
        @SerializedName("driver_id")
        val driverId: Int,
        @SerializedName("drivers_count")
        val driversCount: Int,
        @SerializedName("_id")
        val id: String,
        @SerializedName("left_store_time")
        val leftStoreTime: Int,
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
        val promoId: Any,
        @SerializedName("reached_location")
        val reachedLocation: ReachedLocation,
        @SerializedName("reached_time")
        val reachedTime: Int,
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
        val updatedAt: String
    ) {
        // Read from the arrived_location key. The class does not constrain how many values
        // coordinates holds, and type is a free string.
        data class ArrivedLocation(
            @SerializedName("coordinates")
            val coordinates: List<Double>,
            @SerializedName("type")
            val type: String
        )

        // Same shape as ArrivedLocation, kept as a separate class for the dest_location key.
        data class DestLocation(
            @SerializedName("coordinates")
            val coordinates: List<Double>,
            @SerializedName("type")
            val type: String
        )

        // Same shape, read from the reached_location key.
        data class ReachedLocation(
            @SerializedName("coordinates")
            val coordinates: List<Double>,
            @SerializedName("type")
            val type: String
        )

        // Same shape, read from the source_location key.
        data class SourceLocation(
            @SerializedName("coordinates")
            val coordinates: List<Double>,
            @SerializedName("type")
            val type: String
        )
    }
}
