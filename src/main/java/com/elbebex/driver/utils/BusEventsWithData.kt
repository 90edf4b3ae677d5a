package com.elbebex.driver.utils

/**
 * EventBus events that carry data. They are inner classes, built through the shared instance:
 * `BusEventsWithData.getInstance().NotificationData()`.
 */
class BusEventsWithData private constructor() {

    companion object {
        private val instance = BusEventsWithData()

        fun getInstance(): BusEventsWithData = instance
    }

    /**
     * An order status pushed by the server, as text (e.g. "0" for a new request).
     */
    inner class NotificationData {
        var status: String = ""
    }

    inner class ShowNewPasswordEvent(val id: Long)

    inner class ShowOTPFragment(val id: Long, val otp: String)
}
