/*
 * On tap, puts the given request's id and the trimmed edited cost into the shared edit-invoice
 * request. It then asks the presenter to send it and closes the dialog where the cost was typed.
 */
package com.elbebex.driver.ui.activity

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.elbebex.driver.responsemodel.ActiveBidResponse

class EditInvoiceClickListener(private val request: ActiveBidResponse.Bid.Request, private val text: EditText, private val dialog: AlertDialog, activity: AppCompatActivity,private val chatActivity: ChatActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        chatActivity.doRetriveModel().editInvoiceRequest.requestId = request.id
        // Trimming keeps surrounding spaces out of the value that is sent.
        chatActivity.doRetriveModel().editInvoiceRequest.actualCost = text.text.toString().trim()
        chatActivity.presenter.editInvoice()
        dialog.dismiss()
    }

}
