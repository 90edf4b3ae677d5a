/*
 * Holds one replaceable active order list response, and the no-argument constructor starts it from
 * a default-constructed one.
 */
package com.elbebex.driver.mvp.domain

import com.elbebex.driver.responsemodel.ActiveOrderListResponse

data class ActiveRequestFragmentDomain(
    var activeOrderListResponse: ActiveOrderListResponse
){
    constructor() : this(ActiveOrderListResponse())
}
