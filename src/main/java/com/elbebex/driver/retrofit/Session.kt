package com.elbebex.driver.retrofit

/**
 * Declares one contract: implementers report a login state as a Boolean through isLoggedIn().
 */
interface Session {
    fun isLoggedIn(): Boolean
}
