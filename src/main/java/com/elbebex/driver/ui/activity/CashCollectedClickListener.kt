/*
 * On tap, stores the active bid's request id as the order id of the shared cash-collected request
 * and asks the presenter to report the collection.
 */
package com.elbebex.driver.ui.activity

import android.view.View
import androidx.appcompat.app.AppCompatActivity

class CashCollectedClickListener(activity: AppCompatActivity,private val chatActivity: ChatActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        chatActivity.doRetriveModel().cashCollectedRequest.orderId = ActiveBidHelper.getActiveBid(chatActivity)?.request?.id
        chatActivity.presenter.cashCollected()
    }

}
