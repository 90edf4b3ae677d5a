/*
 * Shows a bottom sheet where the driver enters a bid amount for a request, either creating a new
 * bid or changing an existing one depending on the isFromAdd argument. Arguments read in onCreate
 * supply the limits, the prefilled amount and the ids. The submit click checks the typed value
 * against the limits, then builds a SubmitBidRequest or EditBidRequest and passes it to makeBid or
 * editBid. Both send it through the repository set up in onViewCreated, close the sheet on any
 * reply and report the outcome in a snackbar on the activity.
 */
package com.elbebex.driver.ui.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elbebex.driver.ElbeBexApplication.Companion.getInstance
import com.elbebex.driver.R
import com.elbebex.driver.requestmodel.EditBidRequest
import com.elbebex.driver.requestmodel.SubmitBidRequest
import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.retrofit.RestApiImpl
import com.elbebex.driver.utils.BusEvents
import com.elbebex.driver.utils.ConnectivityReviever.Companion.isNetworkConnected
import com.elbebex.driver.utils.UtilSnackbar
import com.elbebex.driver.utils.Utils.getPreferencesInt
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.fragment_submit_bid.*

/**
 * Bottom sheet for submitting a new bid or editing an existing one.
 */
class SubmitBidFragment:BottomSheetDialogFragment() {
    lateinit var repository: ApiRepository
    private lateinit var dialog:BottomSheetDialog
    var requestId: String?=null
    var bidId: String?=null
    var isFromAdd: Boolean=false
    var loweLimit:Double? =0.0
    var higherLimit:Double? =0.0
    var amount:Double? =0.0
    lateinit var behavior: BottomSheetBehavior<View>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getDouble returns 0.0 and getBoolean returns false for a missing key, so an
        // absent isFromAdd is treated as an edit and absent limits become 0.0 to 0.0.
        arguments?.let {
            requestId=it.getString("request_id")
            bidId=it.getString("bid_id")
            amount=it.getDouble("amount")
            isFromAdd=it.getBoolean("isFromAdd")
            loweLimit=it.getDouble("lower_limit")
            higherLimit=it.getDouble("higher_limit")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialog= super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The listener runs once the sheet is shown, so behavior is only initialized from then on;
        // making it non-hideable stops a downward swipe from dismissing the sheet, leaving that to
        // the close icon or a finished request.
        dialog.setOnShowListener { di ->
            val bottomSheet: View =(di as BottomSheetDialog).findViewById(R.id.design_bottom_sheet)!!
            behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.isHideable=false
            behavior.state=BottomSheetBehavior.STATE_COLLAPSED
        }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_submit_bid, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // makeBid and editBid use this repository, so it must be assigned before the submit button
        // can be pressed.
        repository =RestApiImpl(requireActivity())
        // When editing, the current bid is prefilled as the Double's text, e.g. 25.0 shows as
        // "25.0".
        if(!isFromAdd){
            edtVisitCost.setText(amount.toString())
        }
        tilVisitCost.hint= String.format(getString(R.string.bid_amount_should_be_from),loweLimit,higherLimit)

        btnSubmitBid.setOnClickListener {
            val activity=activity
            if(activity!=null){
                // Checks run in order: empty or non-numeric input first, then the range, which
                // includes both ends; with limits 10.0 and 50.0, "abc" asks for an amount, "55"
                // shows the range message and "10" passes.
                if(edtVisitCost.text.toString().toDoubleOrNull() == null){
                    tilVisitCost.error=activity.getString(R.string.please_enter_amount)
                }else if(edtVisitCost.text.toString().toDouble()<loweLimit!! || edtVisitCost.text.toString().toDouble()>higherLimit!!){
                    tilVisitCost.error=String.format(getString(R.string.bid_amount_should_be_from),loweLimit,higherLimit)
                }else{
                    // Clearing the error before sending removes a message left over from an
                    // earlier rejected attempt.
                    tilVisitCost.error=""
                    if(isFromAdd){
                        val request=SubmitBidRequest()
                        request.driverId=getPreferencesInt(activity,"driver_id").toInt()
                        request.reqId=requestId
                        request.amount=edtVisitCost.text.toString().toDouble()
                        makeBid(request)

                    }else{
                        val request=EditBidRequest()
                        request.driverId=getPreferencesInt(activity,"driver_id")
                        request.bidId=bidId
                        request.amount=edtVisitCost.text.toString().toDouble()
                        editBid(request)
                    }
                }
            }
        }
        ivCloseDialog.setOnClickListener {
            dismiss()
        }


    }

    override fun onDestroyView() {

        super.onDestroyView()
    }

    // Sends an edit of an existing bid; without a network it only shows a notice inside the sheet,
    // which stays open, and no request is made.
    private fun editBid(request: EditBidRequest) {
        if(!isNetworkConnected(requireActivity())){
            UtilSnackbar.showInfo(
                parent_layout,
                getString(R.string.no_internet_connection)
            )
            return
        }
        getInstance().loader.show(requireActivity())
        // The loader is hidden in both callbacks. A reply counts as success only when it is
        // non-null with outputCode 1; any other reply still closes the sheet and shows its
        // message, which may be null, as an error. Snackbars target the activity's content view
        // because the sheet is being dismissed.
        repository.editBid(request,{
            getInstance().loader.hide(requireActivity())
            if(it!= null &&  it.outputCode==1){
                dismiss()
                UtilSnackbar.showSuccess(
                    requireActivity().findViewById(android.R.id.content),
                    it.message
                )
                // Posted sticky so a subscriber that registers after this point still receives the
                // map refresh.
                getInstance().eventBus.postSticky(BusEvents.RefreshMap())
            }else{
                dismiss()
                UtilSnackbar.showError(
                    requireActivity().findViewById(android.R.id.content),
                    it?.message
                )
            }
        },{
            // A failed call also closes the sheet, and a snackbar appears only when both the error
            // and its message are non-null.
            getInstance().loader.hide(requireActivity())
            dismiss()
            it?.let {
                it.message?.let {it ->
                    UtilSnackbar.showError(
                        requireActivity().findViewById(android.R.id.content),
                        it
                    )
                }
            }
        })
    }

    // Same flow as editBid, but submits a new bid for requestId through repository.submitBid.
    private fun makeBid(request: SubmitBidRequest) {
        if(!isNetworkConnected(requireActivity())){
            UtilSnackbar.showInfo(
                parent_layout,
                getString(R.string.no_internet_connection)
            )
            return
        }
        getInstance().loader.show(requireActivity())
        repository.submitBid(request,{
            getInstance().loader.hide(requireActivity())
            if(it!= null &&  it.outputCode==1){
                dismiss()
                UtilSnackbar.showSuccess(
                    requireActivity().findViewById(android.R.id.content),
                    it.message
                )
                getInstance().eventBus.postSticky(BusEvents.RefreshMap())
            }else{
                dismiss()
                UtilSnackbar.showError(
                    requireActivity().findViewById(android.R.id.content),
                    it?.message
                )
            }
        },{
            getInstance().loader.hide(requireActivity())
            dismiss()
            it?.let {
                it.message?.let {it ->
                    UtilSnackbar.showError(
                        requireActivity().findViewById(android.R.id.content),
                        it
                    )
                }
            }
        })
    }


}
