/*
 * Describes the JSON body of an active-order list so that Gson can turn it into Kotlin objects.
 * Gson matches each @SerializedName key against the response: the top-level orders array fills a
 * list of Order, and each Order's nested location objects fill the small location classes. The
 * classes hold no logic; all behaviour comes from Gson reading these declarations.
 */
package com.elbebex.driver.responsemodel

import com.google.gson.annotations.SerializedName

/**
 * Its only constructor parameter has a default, so Gson can build it with no arguments. A body
 * without an orders key therefore yields null rather than an empty list.
 */
data class ActiveOrderListResponse(
    @SerializedName("orders")
    val orders: ArrayList<Order>? = null
) {
    /**
     * Amounts arrive in mixed forms: acceptedBid, actualCost and orderEstimatedPrice are strings,
     * while deliveryCharges is a Double, so sums need parsing first. The *_time fields are Long,
     * but createdAt, updatedAt and requestTime are strings. id holds the "_id" string, separate
     * from the integer orderId. promoId is typed Any, so Gson keeps whatever value arrives, with
     * numbers becoming Double.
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
        // ArrivedLocation, DestLocation, ReachedLocation and SourceLocation have identical fields
        // but are distinct types, so moving a value between them means copying coordinates and
        // type.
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

        // Gson accepts a coordinates list of any length, so code reading fixed indexes must check
        // its size first.
        data class SourceLocation(
            @SerializedName("coordinates")
            val coordinates: List<Double>,
            @SerializedName("type")
            val type: String
        )
    }
}
