/*
 * Fills the same shared cancel-order request as the accept listener, using the active bid's
 * request id and the stored driver id, then asks the presenter to reject the cancellation.
 */
package com.elbebex.driver.ui.activity

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.elbebex.driver.utils.Utils

class CancelRequestRejectListener(private val activity: AppCompatActivity,
                                  private val chatActivity: ChatActivity) : View.OnClickListener {
    override fun onClick(v: View?) {

        // Null when no active bid exists.
        chatActivity.doRetriveModel().cancelOrderRequest.requestId = ActiveBidHelper.getActiveBid(chatActivity)?.request?.id
        chatActivity.doRetriveModel().cancelOrderRequest.driverId = (Utils.getPreferencesInt(activity, "driver_id")).toInt()
        chatActivity.presenter.rejectCancel()
    }


}
