/*
 * Error callback for the welcome-message check that prints the stack trace.
 */
package com.elbebex.driver.ui.fragment

internal object CheckWelcomeMsgErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.printStackTrace()
    }
}
