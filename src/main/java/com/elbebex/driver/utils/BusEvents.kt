package com.elbebex.driver.utils

/**
 * EventBus events without data.
 */
class BusEvents {
    /** Reload the active requests list. */
    class RefreshActiveList

    /** Reload the previous requests list. */
    class RefreshPreviousList

    /** Reload the active bid shown on the map. */
    class RefreshMap

    /** The customer asked to cancel the current order. */
    class CancelOrder

    /** Show the forgot-password screen. */
    class ShowForgotPasswordEvent
}
