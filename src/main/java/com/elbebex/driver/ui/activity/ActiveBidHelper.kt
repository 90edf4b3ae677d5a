package com.elbebex.driver.ui.activity

import com.elbebex.driver.responsemodel.ActiveBidResponse

object ActiveBidHelper {

    /**
     * The chat screen's active bid, or null before it has loaded.
     */
    fun getActiveBid(activity: ChatActivity): ActiveBidResponse.Bid? {
        return activity.currentBid()
    }
}
