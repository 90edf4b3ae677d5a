/*
 * Models a reply carrying an optional payable-amount breakdown, a message, and a success flag that
 * defaults to false.
 */
package com.elbebex.driver.responsemodel

data class GetAmountResponse(
    val data: Data? = null,
    val message: String? = null,
    val success: Boolean = false
) {
    data class Data(
            val payable_amount: PayableAmount

    ) {
        /**
         * Holds six Double figures; none of them is computed from or checked against the others
         * here.
         */
        data class PayableAmount(
                val payableAmount: Double,
                val payableAmountWithoutCredit: Double,
                val promoDiscount: Double,
                val providerAmount: Double,
                val siteCommission: Double,
                val totalAmount: Double
        )
    }
}
