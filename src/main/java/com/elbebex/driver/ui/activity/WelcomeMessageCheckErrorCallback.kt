/*
 * Error callback that only prints the given throwable's stack trace.
 */
package com.elbebex.driver.ui.activity

class WelcomeMessageCheckErrorCallback : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.printStackTrace()
    }
}
