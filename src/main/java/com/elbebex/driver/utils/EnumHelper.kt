package com.elbebex.driver.utils

/**
 * Order status codes as the server sends them ("status" of a request, and of a push
 * notification as text).
 */
object EnumHelper {

    enum class OrderStatus(val value: Int) {
        Submitted(0),
        HasBids(1),
        HasEnoughBids(2),
        Accepted(3),
        ArrivedToStore(4),
        OnTheWay(5),
        ArrivedToClient(6),
        Delivered(7),
        CancelledByOffice(8),
        CancelledByCustomer(9),
        BidRejected(10);

        companion object {
            /**
             * The status with this code, or null for an unknown code.
             */
            fun fromInt(value: Int): OrderStatus? = values().firstOrNull { it.value == value }

            // Other names for the in-progress states, as the chat screens use them.
            val ACCEPT = Accepted
            val CAPTAIN_ACCEPT_ORDER = Accepted
            val REACH = ArrivedToStore
            val CAPTAIN_ARRIVE_STORE = ArrivedToStore
            val PICKUP = OnTheWay
            val CAPTAIN_LEFT_STORE = OnTheWay
            val REACHED_TO_CLIENT = ArrivedToClient
            val CAPTAIN_REACHED = ArrivedToClient
        }
    }
}
