/*
 * Bundles four replaceable responses in one data class: the client request list, the active bid,
 * the online/offline status and the bonus plan. Its generated equals and copy cover all four.
 */
package com.elbebex.driver.mvp.domain

import com.elbebex.driver.responsemodel.ActiveBidResponse
import com.elbebex.driver.responsemodel.BonusPlan
import com.elbebex.driver.responsemodel.ClientReqListResponse
import com.elbebex.driver.responsemodel.OnlineOfflineStatusResponse

data class HomeFragmentDomain(
    var clientReqListResponse: ClientReqListResponse,
    var activeBidResponse: ActiveBidResponse,
    var onlineOfflineStatusResponse: OnlineOfflineStatusResponse,
    var bonusPlan: BonusPlan
){
    /**
     * Fills each field with a default-constructed response, so every field is non-null from the
     * start.
     */
    constructor():this(ClientReqListResponse(), ActiveBidResponse(),OnlineOfflineStatusResponse(),BonusPlan())
}
