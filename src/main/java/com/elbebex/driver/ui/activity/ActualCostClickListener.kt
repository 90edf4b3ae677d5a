/*
 * Checks the actual-cost form before it is sent. The cost field must be non-empty and at least one
 * invoice image must be attached, or an inline error is shown instead. When both hold, the values
 * are written into the activity's shared request model and the presenter submits them.
 */
package com.elbebex.driver.ui.activity

import android.view.View
import android.widget.TextView
import com.elbebex.driver.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class ActualCostClickListener(val tilActualCost: TextInputLayout,
                              val tvInvoiceError: TextView,
                              val edtActualCost: TextInputEditText,
                              val activity: ChatActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Clears errors left by the previous tap so only the current failure is visible.
        tilActualCost.setError("")
        tvInvoiceError.visibility = View.GONE

        if (edtActualCost.text.isNullOrEmpty()) {
            tilActualCost.setError(activity.getString(R.string.enter_actual_cost))
        } else {


            // A null image list and an empty one both count as having no invoice attached.
            if (activity.imageAdapter.getImages() == null || activity.imageAdapter.getImages()!!.isEmpty()) {
                tvInvoiceError.visibility = View.VISIBLE
            } else {

                // The request id is null when there is no active bid.
                activity.doRetriveModel().setActualCostRequest.requestId = ActiveBidHelper.getActiveBid(activity)?.request?.id
                activity.doRetriveModel().setActualCostRequest.actualCost = edtActualCost.text.toString()
                // setActualCost takes no arguments, so the values reach it only through the model
                // fields set just above.
                activity.presenter.setActualCost()
            }

        }
    }

}
