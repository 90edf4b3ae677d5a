package c.a.a.a

import com.elbebex.driver.responsemodel.ActiveBidResponse
import com.elbebex.driver.ui.activity.ChatActivity

object ActiveBidHelper {

    /**
     * The chat screen's active bid, or null before it has loaded.
     */
    fun getActiveBid(activity: ChatActivity): ActiveBidResponse.Bid? {
        return activity.currentBid()
    }
}
