/*
 * Maps the JSON body of a previous-orders reply onto Gson-bound classes: a top-level holder wraps
 * an optional list of orders, and each order nests four small location objects. Gson matches JSON
 * keys through SerializedName, so a property can be renamed but a key string cannot change.
 */
package com.elbebex.driver.responsemodel

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor, which Gson uses;
 * a reply without "orders" leaves the list null, not empty.
 */
data class PreviousOrderListResponse(

    @SerializedName("orders")
    val orders: ArrayList<Order>? = null
) {
    /**
     * With no no-argument constructor, Gson builds these without running the constructor, so the
     * non-null types are not enforced for missing keys. promoId is typed Any, so Gson returns
     * whatever shape arrives, such as a Double, a String, a map or null.
     */
    data class Order(

        @SerializedName("accepted_bid")
        val acceptedBid: String,

        @SerializedName("actual_cost")
        val actualCost: String,

        @SerializedName("arrived_location")
        val arrivedLocation: ArrivedLocation,

        @SerializedName("arrived_time")
        val arrivedTime: Long,

        @SerializedName("city")
        val city: String,

        @SerializedName("client_id")
        val clientId: Int,

        @SerializedName("created_at")
        val createdAt: String,

        @SerializedName("delivery_charges")
        val deliveryCharges: Double,

        @SerializedName("delivery_time")
        val deliveryTime: Long,

        @SerializedName("dest_location")
        val destLocation: DestLocation,

        @SerializedName("driver_id")
        val driverId: Int,

        @SerializedName("drivers_count")
        val driversCount: Int,

        @SerializedName("_id")
        val id: String,

        @SerializedName("left_store_time")
        val leftStoreTime: Long,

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
        val reachedTime: Long,

        @SerializedName("request_time")
        val requestTime: String,

        @SerializedName("source_location")
        val sourceLocation: SourceLocation,

        @SerializedName("status")
        val status: Int,

        @SerializedName("updated_at")
        val updatedAt: String,

        @SerializedName("store_name")
        val storeName: String,

        @SerializedName("store_address")
        val storeAddress: String,

        @SerializedName("delivery_address")
        val deliveryAddress: String
    ) {
        // The four location classes share one shape but are distinct types, so one cannot be
        // passed where another is expected.
        data class ArrivedLocation(
            @SerializedName("coordinates")
            val coordinates: List<Double>,
            @SerializedName("type")
            val type: String
        )

        data class DestLocation(
            @SerializedName("coordinates")
            val coordinates: List<Double>,
            @SerializedName("type")
            val type: String
        )

        data class ReachedLocation(
            @SerializedName("coordinates")
            val coordinates: List<Double>,
            @SerializedName("type")
            val type: String
        )

        // Like the others, coordinates has no fixed length, so check its size before indexing.
        data class SourceLocation(
            @SerializedName("coordinates")
            val coordinates: List<Double>,
            @SerializedName("type")
            val type: String
        )
    }
}
