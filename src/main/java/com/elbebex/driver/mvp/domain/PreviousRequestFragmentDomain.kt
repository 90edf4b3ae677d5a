/*
 * Holds one replaceable previous order list response, and the no-argument constructor starts it
 * from a default-constructed one.
 */
package com.elbebex.driver.mvp.domain

import com.elbebex.driver.responsemodel.PreviousOrderListResponse

data class PreviousRequestFragmentDomain(
    var previousOrderListResponse: PreviousOrderListResponse
){
    constructor() : this(PreviousOrderListResponse())
}
