/*
 * Handles a tap that accepts cancellation of the active bid's request. It fills the shared
 * cancel-order request with that request id and the driver id stored in preferences, then asks the
 * presenter to accept.
 */
package com.elbebex.driver.ui.activity

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.elbebex.driver.utils.Utils

class CancelRequestAcceptListener(private val activity: AppCompatActivity,private val chatActivity: ChatActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        chatActivity.doRetriveModel().cancelOrderRequest.requestId = ActiveBidHelper.getActiveBid(chatActivity)?.request?.id
        chatActivity.doRetriveModel().cancelOrderRequest.driverId = (Utils.getPreferencesInt(activity, "driver_id")).toInt()
        chatActivity.presenter.acceptCancel()
    }

}
