/*
 * Describes the JSON body of an order-detail response so Gson can turn it into Kotlin objects, and
 * lets the same objects go into an Intent or Bundle through Parcelable. The outer wrapper holds
 * one Order under the "order" key. Order in turn holds the driver, the restaurant and four
 * point-shaped locations as nested types. Each @SerializedName gives the exact JSON key, so a
 * property name can differ from its key, as with "_id" becoming id. Nothing here holds logic or
 * shared state: the JSON parser or Parcel reading builds these objects, and callers then read
 * them.
 */
package com.elbebex.driver.responsemodel

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class RequestDetailResponse(@SerializedName("order") val order: Order? = null) : Parcelable {
    /**
     * Every parameter has a null default, so Kotlin also emits a no-argument constructor that Gson
     * can call, and keys absent from the JSON stay null. Times are split by type: arrivedTime,
     * deliveryTime, leftStoreTime and reachedTime are Long numbers, while createdAt, updatedAt and
     * requestTime stay raw strings. Prices are mixed too: deliveryCharges, lowerLimit and
     * higherLimit are Double, while actualCost, acceptedBid and orderEstimatedPrice stay String,
     * so callers must parse those themselves.
     */
    @Parcelize
    data class Order(
            @SerializedName("accepted_bid") val acceptedBid: String? = null,
            @SerializedName("actual_cost") val actualCost: String? = null,
            @SerializedName("arrived_location") val arrivedLocation: ArrivedLocation? = null,
            @SerializedName("arrived_time") val arrivedTime: Long? = null,
            @SerializedName("city") val city: String? = null,
            @SerializedName("client_id") val clientId: Int? = null,
            @SerializedName("created_at") val createdAt: String? = null,
            @SerializedName("delivery_address") val deliveryAddress: String? = null,
            @SerializedName("delivery_charges") val deliveryCharges: Double? = null,
            @SerializedName("delivery_time") val deliveryTime: Long? = null,
            @SerializedName("dest_location") val destLocation: DestLocation? = null,
            @SerializedName("driver") val driver: Driver? = null,
            @SerializedName("driver_id") val driverId: Int? = null,
            @SerializedName("drivers_count") val driversCount: Int? = null,
            @SerializedName("_id") val id: String? = null,
            @SerializedName("left_store_time") val leftStoreTime: Long? = null,
            @SerializedName("nofBids") val nofBids: Int? = null,
            @SerializedName("order_comments") val orderComments: String? = null,
            @SerializedName("order_details") val orderDetails: String? = null,
            @SerializedName("order_estimated_price") val orderEstimatedPrice: String? = null,
            @SerializedName("order_id") val orderId: Int? = null,
            @SerializedName("payment_card") val paymentCard: String? = null,
            @SerializedName("payment_type") val paymentType: String? = null,
            @SerializedName("promo_code") val promoCode: String? = null,
            @SerializedName("promo_id") val promoId: String? = null,
            @SerializedName("reached_location") val reachedLocation: ReachedLocation? = null,
            @SerializedName("reached_time") val reachedTime: Long? = null,
            @SerializedName("request_time") val requestTime: String? = null,
            @SerializedName("source_location") val sourceLocation: SourceLocation? = null,
            @SerializedName("status") val status: Int? = null,
            @SerializedName("store_address") val storeAddress: String? = null,
            @SerializedName("store_name") val storeName: String? = null,
            @SerializedName("updated_at") val updatedAt: String? = null,
            @SerializedName("lower_limit") val lowerLimit: Double? = null,
            @SerializedName("higher_limit") val higherLimit: Double? = null,
            @SerializedName("restaurant") val restaurant: Restaurant? = null
    ) : Parcelable {
        // Unlike Order, these parameters have no defaults, so there is no no-argument constructor
        // and every value must be passed when one is built in code. All of them are nullable, so a
        // missing key still reads as null. Each name and description comes as two parallel fields,
        // keyed by the _en and _ar suffixes.
        @Parcelize
        data class Restaurant(
                @SerializedName("id") val id: Int?,
                @SerializedName("name_en") val nameEn: String?,
                @SerializedName("name_ar") val nameAr: String?,
                @SerializedName("desc_en") val descEn: String?,
                @SerializedName("desc_ar") val descAr: String?,
                @SerializedName("company_percent") val companyPercent: String?,
                @SerializedName("min_order") val minOrder: String?,
                @SerializedName("image") val image: String?,
                @SerializedName("phone_number") val phoneNumber: String?,
                @SerializedName("website_url") val websiteUrl: String?,
                @SerializedName("taxes") val taxes: Int?,
                @SerializedName("created_at") val createdAt: String?,
                @SerializedName("updated_at") val updatedAt: String?,
                @SerializedName("has_menu") val hasMenu: Int?
        ) : Parcelable

        // coordinates and type are non-null and have no defaults, so a value built in code must
        // supply both. coordinates is a plain list of numbers whose length the class does not
        // check.
        @Parcelize
        data class ArrivedLocation(
                @SerializedName("coordinates") val coordinates: List<Double>,
                @SerializedName("type") val type: String) : Parcelable

        // Has the same two-field shape as ArrivedLocation but is a separate type, so one cannot be
        // passed where the other is expected. Order holds it as destLocation.
        @Parcelize
        data class DestLocation(
                @SerializedName("coordinates") val coordinates: List<Double>,
                @SerializedName("type") val type: String) : Parcelable

        // Two distinct JSON keys map to two properties here: "_id" fills the String id and "id"
        // fills the Int driverId, so both can be present at once. isActive, isApproved,
        // isAvailable and flaged arrive as Int values rather than Boolean. carType is a list, so
        // one driver can carry several car type values. All defaults are null, which gives a
        // no-argument constructor as in Order.
        @Parcelize
        data class Driver(
                @SerializedName("allow_other_car_type_request") val allowOtherCarTypeRequest: Int? = null,
                @SerializedName("balance") val balance: Double? = null,
                @SerializedName("base_price") val basePrice: Int? = null,
                @SerializedName("car_model") val carModel: String? = null,
                @SerializedName("car_number") val carNumber: String? = null,
                @SerializedName("car_type") val carType: List<Int>? = null,
                @SerializedName("company_id") val companyId: Int? = null,
                @SerializedName("device_token") val deviceToken: String? = null,
                @SerializedName("driver_rating") val driverRating: Int? = null,
                @SerializedName("email") val email: String? = null,
                @SerializedName("first_name") val firstName: String? = null,
                @SerializedName("flaged") val flaged: Int? = null,
                @SerializedName("_id") val id: String? = null,
                @SerializedName("id") val driverId: Int? = null,
                @SerializedName("is_active") val isActive: Int? = null,
                @SerializedName("is_approved") val isApproved: Int? = null,
                @SerializedName("is_available") val isAvailable: Int? = null,
                @SerializedName("language") val language: String? = null,
                @SerializedName("last_name") val lastName: String? = null,
                @SerializedName("location") val location: Location? = null,
                @SerializedName("phone") val phone: String? = null,
                @SerializedName("picture") val picture: String? = null,
                @SerializedName("plate_type") val plateType: Int? = null,
                @SerializedName("price_per_unit_distance") val pricePerUnitDistance: Double? = null,
                @SerializedName("price_per_unit_time") val pricePerUnitTime: Double? = null,
                @SerializedName("radius") val radius: Int? = null,
                @SerializedName("rate") val rate: Int? = null,
                @SerializedName("rate_count") val rateCount: Int? = null,
                @SerializedName("reqs_count") val reqsCount: Int? = null,
                @SerializedName("updated_at") val updatedAt: String? = null
        ) : Parcelable {
            // Because it is nested inside Driver, it is referred to as Order.Driver.Location. It
            // carries the driver's position under the "location" key, with the same
            // coordinates-and-type shape as the order's locations.
            @Parcelize
            data class Location(
                    @SerializedName("coordinates") val coordinates: List<Double>,
                    @SerializedName("type") val type: String) : Parcelable
        }

        // Fills reachedLocation. It sits beside the Long reachedTime field on Order, though
        // nothing here links the two.
        @Parcelize
        data class ReachedLocation(
                @SerializedName("coordinates") val coordinates: List<Double>,
                @SerializedName("type") val type: String) : Parcelable

        // Fills sourceLocation. As with the other location types, an empty coordinates list is
        // accepted without any check.
        @Parcelize
        data class SourceLocation(
                @SerializedName("coordinates") val coordinates: List<Double>,
                @SerializedName("type") val type: String) : Parcelable
    }
}
