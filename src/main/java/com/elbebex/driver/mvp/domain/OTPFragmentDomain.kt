/*
 * Wraps one replaceable user response. As a plain class, not a data class, its equality compares
 * identity rather than content.
 */
package com.elbebex.driver.mvp.domain

import com.elbebex.driver.responsemodel.UserResponse

class OTPFragmentDomain(
    var userResponse: UserResponse
){
    constructor() : this(UserResponse())
}
