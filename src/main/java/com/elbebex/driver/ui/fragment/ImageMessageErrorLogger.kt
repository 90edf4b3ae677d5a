/*
 * Error callback for the image-message worker chain that prints the stack trace.
 */
package com.elbebex.driver.ui.fragment

internal object ImageMessageErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.printStackTrace()
    }
}
