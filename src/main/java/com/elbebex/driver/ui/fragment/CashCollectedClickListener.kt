/*
 * On click, writes the active bid's request id into the model's shared cashCollectedRequest as
 * orderId, then asks the presenter to submit it; the activity argument is never stored.
 */
package com.elbebex.driver.ui.fragment

import android.view.View
import androidx.appcompat.app.AppCompatActivity

class CashCollectedClickListener(activity: AppCompatActivity, chatFragment: ChatFragment) : View.OnClickListener {
    private var chatFragment = chatFragment
    override fun onClick(v: View?) {
        chatFragment.doRetriveModel().cashCollectedRequest.orderId=chatFragment.doRetriveModel().chatFragmentDomain().activeBidResponse.bid?.request?.id
        chatFragment.presenter.cashCollected()
    }
}
