/*
 * Wraps one replaceable login response, and the no-argument constructor gives it a
 * default-constructed one.
 */
package com.elbebex.driver.mvp.domain

import com.elbebex.driver.responsemodel.LoginResponse

data class LoginFragmentDomain(
    var loginResponse: LoginResponse
){
    constructor() : this(LoginResponse())
}
