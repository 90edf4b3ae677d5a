/*
 * Holds a request-detail response, a string-typed base response and an amount response as mutable
 * properties that callers can read or replace.
 */
package com.elbebex.driver.mvp.domain

import com.elbebex.driver.base.BaseResponse
import com.elbebex.driver.responsemodel.GetAmountResponse
import com.elbebex.driver.responsemodel.RequestDetailResponse

class RequestDetailActivityDomain(
    var requestDetailResponse: RequestDetailResponse,
    var baseResponse: BaseResponse<String>,
    var getAmountResponse: GetAmountResponse

) {
    /**
     * Starts each property as a new default instance, so none is null before real data is
     * assigned.
     */
    constructor() : this(
        RequestDetailResponse(),
        BaseResponse<String>(),
        GetAmountResponse()
    )
}
