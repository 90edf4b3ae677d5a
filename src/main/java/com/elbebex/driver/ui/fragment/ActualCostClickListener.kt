/*
 * Validates the actual-cost form on click and submits it. Earlier errors are cleared first, then
 * the checks run in order: an empty cost shows a field error, and an empty or null image list from
 * the fragment's adapter reveals the image error text. Either failure stops the submit. Otherwise
 * the active bid's request id and the entered cost are written into the model's shared
 * setActualCostRequest before the presenter's setActualCost is called.
 */
package com.elbebex.driver.ui.fragment

import android.view.View
import android.widget.TextView
import com.elbebex.driver.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class ActualCostClickListener(layoutActualCost: TextInputLayout, txtImageError: TextView, editText: TextInputEditText, chatFragment: ChatFragment) :View.OnClickListener {
    private var editText = editText
    private var txtImageError = txtImageError
    private var layoutActualCost = layoutActualCost
    private var chatFragment = chatFragment

    override fun onClick(v: View?) {

        layoutActualCost.error=""
        txtImageError.visibility=View.GONE

        if (editText.text==null||editText.text!!.isEmpty())
        {
            layoutActualCost.error="${chatFragment.getString(R.string.enter_actual_cost)}"
            return
        }

        if (chatFragment.imageAdapter.getImages()==null||chatFragment.imageAdapter.getImages()!!.isEmpty())
        {
            txtImageError.visibility=View.VISIBLE
            return
        }
        // The safe calls make requestId null when the active bid or its request is absent.
        chatFragment.doRetriveModel().setActualCostRequest.requestId=chatFragment.doRetriveModel().chatFragmentDomain().activeBidResponse.bid?.request?.id
        chatFragment.doRetriveModel().setActualCostRequest.actualCost=editText.text.toString()
        chatFragment.presenter.setActualCost()
    }
}
