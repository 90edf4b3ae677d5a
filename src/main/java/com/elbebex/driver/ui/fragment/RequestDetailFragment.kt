/*
 * Shows one delivery request's details to the driver and changes which sections are visible based
 * on the order's status. The flow is onViewCreated, then initviews, then
 * presenter.getRequestDetail. The presenter reports back through requestDetailSuccess or
 * requestDetailError, and calls showProgress and hideProgress around the fetch. The fragment owns
 * the model and exposes it through doRetriveModel. The request's orderId is written into the
 * model, and the fetched response is read back out of it. requestDetailSuccess fills the text
 * fields, turns the JSON order details into a list for the RecyclerView, works out the status and
 * then calls updateStatusWiseUI.
 */
package com.elbebex.driver.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elbebex.driver.R
import com.elbebex.driver.adapter.OrderListAdapter
import com.elbebex.driver.base.BaseFragment
import com.elbebex.driver.gson
import com.elbebex.driver.mvp.model.RequestDetailActivityModel
import com.elbebex.driver.mvp.presenter.RequestDetailPresenterImpl
import com.elbebex.driver.responsemodel.OrderDetail
import com.elbebex.driver.utils.EnumHelper
import com.elbebex.driver.utils.UtilSnackbar
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.fragment_request_detail.*
import com.elbebex.driver.mvp.presenter.RequestDetailActivityPresenter

class RequestDetailFragment : BaseFragment(), RequestDetailActivityPresenter.View {
    /**
     * Assigned only in initviews, so calling doRetriveModel before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var model: RequestDetailActivityModel
    private lateinit var presenter: RequestDetailPresenterImpl
    private var requestId: String? = null
    /**
     * Stays null until a successful load, so updateStatusWiseUI does nothing before then.
     */
    private var currentOrderStatus: EnumHelper.OrderStatus? = null

    /**
     * Runs from onViewCreated because the synthetic view references such as rv_order and tvNext
     * only resolve once the layout is inflated.
     */
    private fun initviews() {
        val args = requireArguments()
        val safeArgs = RequestDetailFragmentArgs.fromBundle(args)
        requestId = safeArgs.requestId
        // Must be created before the next two lines, because both reach it through doRetriveModel.
        model = RequestDetailActivityModel(viewActivity!!)
        presenter = RequestDetailPresenterImpl(this)
        // The id is written into the model's request object before getRequestDetail, so the fetch
        // carries this order's id.
        doRetriveModel().requestDetailRequest.orderId = requestId
        presenter.getRequestDetail()
        // The adapter is attached later, in requestDetailSuccess; here only the layout manager and
        // animator are set.
        rv_order.setHasFixedSize(true)
        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(viewActivity)
        rv_order.layoutManager = layoutManager
        rv_order.itemAnimator = DefaultItemAnimator()

        tvNext.setOnClickListener {
            // Passes the request id and the response currently held in the model to the map
            // screen; requestId must be non-null here or the !! throws.
            val directions = RequestDetailFragmentDirections.actionRequestDetailFragmentToMapFragment(requestId!!,doRetriveModel().requestDetailActivityDomain.requestDetailResponse)
            findNavController().navigate(directions)
        }
        // Gives the toolbar arrow the same effect as the back callback registered in onCreate.
        toolbar_header.setNavigationOnClickListener { view -> findNavController().popBackStack() }
    }

    override fun doRetriveModel(): RequestDetailActivityModel =
        model

    override fun getViewActivity(): AppCompatActivity? =
        activity as AppCompatActivity?


    override fun requestDetailError(message: String?) {
        // Errors go to a snackbar anchored on the activity's root content view.
        UtilSnackbar.showError(viewActivity?.findViewById(android.R.id.content), message)
    }

    @SuppressLint("SetTextI18n")
    override fun requestDetailSuccess() {
        // Skipped if the fragment is detached; inside, it is the activity, used for Gson and for
        // the adapter.
        viewActivity?.let {
            container.visibility = View.VISIBLE
            val dataResponse = doRetriveModel().requestDetailActivityDomain.requestDetailResponse
            val order = dataResponse.order
            // With a null order, the container becomes visible but none of its fields are filled.
            if (order != null) {
                // A null or empty comment hides both the label and the value.
                if (order.orderComments.isNullOrEmpty()){
                    order_comment_lbl.visibility = View.GONE
                    order_comment.visibility = View.GONE
                }else{
                    order_comment.text = order.orderComments
                }
                store_name.text = order.storeName
                store_address.text = order.storeAddress
                delivery_address.text = order.deliveryAddress
                // The currency string from R.string.sr is appended after a space. For example, a
                // deliveryCharges of 15 shows as "15 " followed by that string.
                delivery_charge.text = "${order.deliveryCharges} ${getString(R.string.sr)}"
                actual_cost.text = "${order.actualCost} ${getString(R.string.sr)}"

                // Payment type arrives as a string: "1" shows the cash text and "2" the card text.
                // Any other value leaves the layout's default text in place.
                if(order.paymentType == "1"){
                    payment_type.text = getString(R.string.cash)
                }else if(order.paymentType == "2") {
                    payment_type.text = getString(R.string.card)
                }


                tvRequestId.text = getString(R.string.hash) + order.orderId
                // A TypeToken subclass keeps the generic ArrayList<OrderDetail> type that erasure
                // would otherwise lose, so Gson can build typed elements.
                val type = object : TypeToken<ArrayList<OrderDetail>>() {}.type
                // orderDetails holds a JSON array as a string, and it is parsed here into the list
                // the adapter shows.
                val list = it.gson().fromJson<ArrayList<OrderDetail>>(order.orderDetails, type)
                val adapter = OrderListAdapter(it, list)
                rv_order.adapter = adapter
                // A missing or unknown status falls back to the first status
                currentOrderStatus = try {
                    EnumHelper.OrderStatus.fromInt(
                        doRetriveModel().requestDetailActivityDomain.requestDetailResponse.order?.status!!
                    )
                } catch (e: Exception) {
                    // The failure is only printed; the user sees no error, and the screen carries
                    // on with status 0.
                    e.printStackTrace()
                    EnumHelper.OrderStatus.fromInt(0)
                }

                // Runs after currentOrderStatus is set, since the visibility rules depend on it.
                updateStatusWiseUI()
            }
        }

    }

    /**
     * Each branch sets every view it cares about explicitly, so the result does not depend on the
     * layout defaults for those views. The status text is orange for in-progress states, green for
     * delivered and red for cancelled. Statuses that fall to else leave the views as they were.
     * The Accepted through Delivered branches never touch delivery_charge, so it keeps its layout
     * visibility there.
     */
    private fun updateStatusWiseUI() {
        currentOrderStatus?.let {
            when (it) {
                // Submitted and HasBids set identical visibility, and they are the only statuses
                // that show the Next button to the map. Costs and the store and delivery sections
                // are hidden.
                EnumHelper.OrderStatus.Submitted -> {
                    tvNext.visibility = View.VISIBLE
                    tvOrderStatus.visibility = View.GONE
                    actual_cost_lbl.visibility = View.GONE
                    actual_cost.visibility = View.GONE
                    delivery_charge_lbl.visibility = View.GONE
                    delivery_charge.visibility = View.GONE
                    cl_store_details.visibility = View.GONE
                    cl_delivery_details.visibility = View.GONE
                }
                EnumHelper.OrderStatus.HasBids -> {
                    tvNext.visibility = View.VISIBLE
                    tvOrderStatus.visibility = View.GONE
                    actual_cost_lbl.visibility = View.GONE
                    actual_cost.visibility = View.GONE
                    delivery_charge_lbl.visibility = View.GONE
                    delivery_charge.visibility = View.GONE
                    cl_store_details.visibility = View.GONE
                    cl_delivery_details.visibility = View.GONE
                }
                // Same as the earlier states, except that Next is hidden as well.
                EnumHelper.OrderStatus.HasEnoughBids -> {
                    tvNext.visibility = View.GONE
                    tvOrderStatus.visibility = View.GONE
                    actual_cost_lbl.visibility = View.GONE
                    actual_cost.visibility = View.GONE
                    delivery_charge_lbl.visibility = View.GONE
                    delivery_charge.visibility = View.GONE
                    cl_store_details.visibility = View.GONE
                    cl_delivery_details.visibility = View.GONE
                }
                // From Accepted on, the store and delivery sections appear; the actual cost stays
                // hidden until OnTheWay.
                EnumHelper.OrderStatus.Accepted -> {
                    tvNext.visibility = View.GONE
                    tvOrderStatus.visibility = View.VISIBLE
                    tvOrderStatus.setTextColor(ContextCompat.getColor(viewActivity!!, R.color.orange))
                    tvOrderStatus.text = getString(R.string.order_accepted)
                    actual_cost_lbl.visibility = View.GONE
                    actual_cost.visibility = View.GONE
                    cl_store_details.visibility = View.VISIBLE
                    cl_delivery_details.visibility = View.VISIBLE
                }
                EnumHelper.OrderStatus.ArrivedToStore -> {
                    tvNext.visibility = View.GONE
                    tvOrderStatus.visibility = View.VISIBLE
                    tvOrderStatus.setTextColor(ContextCompat.getColor(viewActivity!!, R.color.orange))
                    tvOrderStatus.text = getString(R.string.arrived_to_store)
                    actual_cost_lbl.visibility = View.GONE
                    actual_cost.visibility = View.GONE
                    cl_store_details.visibility = View.VISIBLE
                    cl_delivery_details.visibility = View.VISIBLE
                }
                // OnTheWay is the first status to show the actual cost, and ArrivedToClient and
                // Delivered keep it visible.
                EnumHelper.OrderStatus.OnTheWay -> {
                    tvNext.visibility = View.GONE
                    tvOrderStatus.visibility = View.VISIBLE
                    tvOrderStatus.setTextColor(ContextCompat.getColor(viewActivity!!, R.color.orange))
                    tvOrderStatus.text = getString(R.string.on_my_way_to_client)
                    actual_cost_lbl.visibility = View.VISIBLE
                    actual_cost.visibility = View.VISIBLE
                    cl_store_details.visibility = View.VISIBLE
                    cl_delivery_details.visibility = View.VISIBLE
                }
                EnumHelper.OrderStatus.ArrivedToClient -> {
                    tvNext.visibility = View.GONE
                    tvOrderStatus.visibility = View.VISIBLE
                    tvOrderStatus.setTextColor(ContextCompat.getColor(viewActivity!!, R.color.orange))
                    tvOrderStatus.text = getString(R.string.arrived_to_client)
                    actual_cost_lbl.visibility = View.VISIBLE
                    actual_cost.visibility = View.VISIBLE
                    cl_store_details.visibility = View.VISIBLE
                    cl_delivery_details.visibility = View.VISIBLE
                }
                EnumHelper.OrderStatus.Delivered -> {
                    tvNext.visibility = View.GONE
                    tvOrderStatus.visibility = View.VISIBLE
                    tvOrderStatus.setTextColor(ContextCompat.getColor(viewActivity!!, R.color.green))
                    tvOrderStatus.text = getString(R.string.order_delivered)
                    actual_cost_lbl.visibility = View.VISIBLE
                    actual_cost.visibility = View.VISIBLE
                    cl_store_details.visibility = View.VISIBLE
                    cl_delivery_details.visibility = View.VISIBLE
                }
                // Both cancelled states hide everything except the red status text.
                EnumHelper.OrderStatus.CancelledByCustomer -> {
                    tvNext.visibility = View.GONE
                    tvOrderStatus.visibility = View.VISIBLE
                    tvOrderStatus.setTextColor(ContextCompat.getColor(viewActivity!!, R.color.red))
                    tvOrderStatus.text = getString(R.string.order_cancelled_by_client)
                    actual_cost_lbl.visibility = View.GONE
                    actual_cost.visibility = View.GONE
                    cl_store_details.visibility = View.GONE
                    delivery_charge_lbl.visibility = View.GONE
                    delivery_charge.visibility = View.GONE
                    cl_delivery_details.visibility = View.GONE
                }
                EnumHelper.OrderStatus.CancelledByOffice -> {
                    tvNext.visibility = View.GONE
                    tvOrderStatus.visibility = View.VISIBLE
                    tvOrderStatus.setTextColor(ContextCompat.getColor(viewActivity!!, R.color.red))
                    tvOrderStatus.text = getString(R.string.order_cancelled_by_office)
                    actual_cost_lbl.visibility = View.GONE
                    actual_cost.visibility = View.GONE
                    cl_store_details.visibility = View.GONE
                    delivery_charge_lbl.visibility = View.GONE
                    delivery_charge.visibility = View.GONE
                    cl_delivery_details.visibility = View.GONE
                }
                else -> {}
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Passing true enables the callback at once, so system back pops this fragment's
        // navigation entry instead of the default handling.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
               findNavController().popBackStack()
            }
        }
        // Registering with this fragment as the lifecycle owner ties the callback to the
        // fragment's lifecycle.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_request_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view already exists at this point, which initviews needs for its synthetic view
        // lookups.
        initviews()
    }

    override fun showError(message: String) {
        // Uses the same snackbar path as requestDetailError, but this callback's message is
        // non-null.
        UtilSnackbar.showError(viewActivity?.findViewById(android.R.id.content), message)
    }

    override fun showProgress() {
        // The safe call skips the update when pb is null.
        pb?.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        // Mirrors showProgress, hiding the bar with GONE so it takes no layout space.
        pb?.visibility = View.GONE
    }

}
