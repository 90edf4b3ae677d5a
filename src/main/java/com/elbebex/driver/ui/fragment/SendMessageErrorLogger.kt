/*
 * Error callback for the send-message chain that prints the stack trace.
 */
package com.elbebex.driver.ui.fragment

internal object SendMessageErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.printStackTrace()
    }
}
