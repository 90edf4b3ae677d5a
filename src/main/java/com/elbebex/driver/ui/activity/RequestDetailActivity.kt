/*
 * Shows the details of one delivery request to a driver and lets them continue to the map screen.
 * On creation it reads the request id from the launching intent, puts it on the model's request
 * object and asks the presenter to load the detail; the View callbacks below then report progress,
 * an error or success. On success the screen fills its text views from the order in the model,
 * turns the order's JSON item list into a RecyclerView list, and maps the numeric status to an
 * OrderStatus that decides which sections show. The model must be assigned before the presenter is
 * asked to load, since doRetriveModel hands out the lateinit model.
 */
package com.elbebex.driver.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.elbebex.driver.R
import com.elbebex.driver.adapter.OrderListAdapter
import com.elbebex.driver.base.BaseActivity
import com.elbebex.driver.gson
import com.elbebex.driver.mvp.model.RequestDetailActivityModel
import com.elbebex.driver.mvp.presenter.RequestDetailPresenterImpl
import com.elbebex.driver.responsemodel.OrderDetail
import com.elbebex.driver.utils.EnumHelper
import com.elbebex.driver.utils.UtilSnackbar

import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.activity_request_detail.*

import com.elbebex.driver.mvp.presenter.RequestDetailActivityPresenter

class RequestDetailActivity : BaseActivity(), RequestDetailActivityPresenter.View {

    /**
     * Stays null until a successful response sets it; while null, updateStatusWiseUI changes
     * nothing.
     */
    private var currentOrderStatus: EnumHelper.OrderStatus? = null
    lateinit var presenter: RequestDetailPresenterImpl
    lateinit var model: RequestDetailActivityModel
    /**
     * Taken from the "request_id" extra and can be null if the extra is absent; the next button's
     * listener asserts it with !! when it forwards it.
     */
    private var requestId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_detail)

        initviews()
    }

    private fun initviews() {

        requestId = intent.getStringExtra("request_id")

        // getViewActivity returns this, so the !! here always holds.
        model = RequestDetailActivityModel(viewActivity!!)
        presenter = RequestDetailPresenterImpl(this)

        // The id has to be on the model before the load starts, and the model has to exist first,
        // because doRetriveModel would throw on an unassigned lateinit.
        model.requestDetailRequest.orderId = requestId
        presenter.getRequestDetail()

        // set up the order list
        rv_order.setHasFixedSize(true)
        // Local copy that shadows the property; the click listener below captures this value.
        val viewActivity = viewActivity
        val mLayoutManager = LinearLayoutManager(viewActivity)
        rv_order.layoutManager = mLayoutManager
        rv_order.itemAnimator = DefaultItemAnimator()

        // Forwards both the id and the response currently held in the model, so what MapActivity
        // gets depends on whether the detail has already loaded.
        tvNext.setOnClickListener {
            startActivity(Intent(viewActivity, MapActivity::class.java).putExtra("request_id", requestId!!).putExtra("requestDetailResponse", doRetriveModel().requestDetailActivityDomain.requestDetailResponse))
        }

        toolbar_header.setNavigationOnClickListener { finish() }
    }

    override fun showProgress() {
        // The safe call skips the change if the progress view is not found.
        pb?.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        pb?.visibility = View.GONE
    }

    override fun showError(message: String) {
        // Anchors the snackbar to the window's content root; when the activity reference is null,
        // a null view is passed on.
        UtilSnackbar.showError(viewActivity?.findViewById(android.R.id.content), message)
    }

    @SuppressLint("SetTextI18n")
    override fun requestDetailSuccess() {
        // Nothing is drawn without an activity, which is also used below as the Gson host and the
        // adapter context.
        val viewActivity = viewActivity ?: return

        // The container becomes visible even when the order is null, leaving every field at its
        // layout default.
        container.visibility = View.VISIBLE
        val order = doRetriveModel().requestDetailActivityDomain.requestDetailResponse.order
        if (order != null) {
            // Both label and text are hidden on null or empty; the else branch only sets the text
            // and does not make them visible again.
            if (order.orderComments.isNullOrEmpty()) {
                order_comment_lbl.visibility = View.GONE
                order_comment.visibility = View.GONE
            } else
                order_comment.text = order.orderComments

            store_name.text = order.storeName
            store_address.text = order.storeAddress
            delivery_address.text = order.deliveryAddress

            // A charge of "15" is shown as "15 " followed by the sr string resource.
            delivery_charge.text = "${order.deliveryCharges} " + getString(R.string.sr)
            actual_cost.text = order.actualCost + " " + getString(R.string.sr)

            // Only "1" and "2" are mapped; any other value leaves payment_type with its layout
            // text.
            if (order.paymentType == "1") {
                payment_type.text = getString(R.string.cash)
            } else if (order.paymentType == "2") {
                payment_type.text = getString(R.string.card)
            }

            // The hash string resource is put directly before the id with no space.
            tvRequestId.text = getString(R.string.hash) + order.orderId

            // The anonymous TypeToken subclass keeps the generic type, so Gson builds OrderDetail
            // elements rather than generic maps.
            val listType = object : TypeToken<ArrayList<OrderDetail>>() {

            }.type

            // orderDetails is a JSON string parsed here; malformed JSON makes Gson throw, and
            // nothing in this method catches it.
            var orderDetailArray: ArrayList<OrderDetail> = viewActivity.gson().fromJson(order.orderDetails, listType)

            val adapter = OrderListAdapter(viewActivity, orderDetailArray)
            rv_order.adapter = adapter

            // a missing or unknown status falls back to the first one
            val status = try {
                val status = model.requestDetailActivityDomain.requestDetailResponse.order?.status!!
                EnumHelper.OrderStatus.fromInt(status)
            } catch (e: Exception) {
                e.printStackTrace()
                EnumHelper.OrderStatus.fromInt(0)
            }
            // The status is stored in the field first because updateStatusWiseUI reads it from
            // there, not from a parameter.
            currentOrderStatus = status
            updateStatusWiseUI()
        }
    }

    override fun requestDetailError(message: String?) {
        UtilSnackbar.showError(viewActivity?.findViewById(android.R.id.content), message)
    }

    // shows or hides the detail views according to the current order status
    private fun updateStatusWiseUI() {
        // Only the listed statuses change views; any other value falls into the empty else and
        // leaves the layout as it is.
        if (currentOrderStatus != null) {
            when (currentOrderStatus) {
                // Submitted and HasBids set exactly the same views: the next button shows, and
                // cost, charge, store and delivery sections are hidden.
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
                // Same as the two states above except that the next button is hidden as well.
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
                // From Accepted on, the status label shows with a colour, and store and delivery
                // sections appear; delivery_charge is not touched here, so it keeps whatever
                // visibility it already had.
                EnumHelper.OrderStatus.Accepted -> {
                    tvNext.visibility = View.GONE

                    tvOrderStatus.visibility = View.VISIBLE
                    tvOrderStatus.setTextColor(
                        ContextCompat.getColor(
                            viewActivity!!,
                            R.color.orange
                        )
                    )
                    tvOrderStatus.text = getString(R.string.order_accepted)

                    actual_cost_lbl.visibility = View.GONE
                    actual_cost.visibility = View.GONE

                    cl_store_details.visibility = View.VISIBLE
                    cl_delivery_details.visibility = View.VISIBLE

                }
                EnumHelper.OrderStatus.ArrivedToStore -> {
                    tvNext.visibility = View.GONE

                    tvOrderStatus.visibility = View.VISIBLE
                    tvOrderStatus.setTextColor(
                        ContextCompat.getColor(
                            viewActivity!!,
                            R.color.orange
                        )
                    )
                    tvOrderStatus.text = getString(R.string.arrived_to_store)

                    actual_cost_lbl.visibility = View.GONE
                    actual_cost.visibility = View.GONE

                    cl_store_details.visibility = View.VISIBLE
                    cl_delivery_details.visibility = View.VISIBLE

                }
                // OnTheWay is the first status that shows the actual cost; ArrivedToClient and
                // Delivered keep it visible.
                EnumHelper.OrderStatus.OnTheWay -> {
                    tvNext.visibility = View.GONE

                    tvOrderStatus.visibility = View.VISIBLE
                    tvOrderStatus.setTextColor(
                        ContextCompat.getColor(
                            viewActivity!!,
                            R.color.orange
                        )
                    )
                    tvOrderStatus.text = getString(R.string.on_my_way_to_client)

                    actual_cost_lbl.visibility = View.VISIBLE
                    actual_cost.visibility = View.VISIBLE

                    cl_store_details.visibility = View.VISIBLE
                    cl_delivery_details.visibility = View.VISIBLE

                }
                EnumHelper.OrderStatus.ArrivedToClient -> {
                    tvNext.visibility = View.GONE

                    tvOrderStatus.visibility = View.VISIBLE
                    tvOrderStatus.setTextColor(
                        ContextCompat.getColor(
                            viewActivity!!,
                            R.color.orange
                        )
                    )
                    tvOrderStatus.text = getString(R.string.arrived_to_client)

                    actual_cost_lbl.visibility = View.VISIBLE
                    actual_cost.visibility = View.VISIBLE

                    cl_store_details.visibility = View.VISIBLE
                    cl_delivery_details.visibility = View.VISIBLE

                }
                // The same layout as ArrivedToClient, apart from the label text and its green
                // colour.
                EnumHelper.OrderStatus.Delivered -> {
                    tvNext.visibility = View.GONE

                    tvOrderStatus.visibility = View.VISIBLE
                    tvOrderStatus.setTextColor(
                        ContextCompat.getColor(
                            viewActivity!!,
                            R.color.green
                        )
                    )
                    tvOrderStatus.text = getString(R.string.order_delivered)

                    actual_cost_lbl.visibility = View.VISIBLE
                    actual_cost.visibility = View.VISIBLE

                    cl_store_details.visibility = View.VISIBLE
                    cl_delivery_details.visibility = View.VISIBLE

                }
                // Both cancelled states use a red label and hide every cost view and both detail
                // sections, delivery charge included.
                EnumHelper.OrderStatus.CancelledByOffice -> {
                    tvNext.visibility = View.GONE

                    tvOrderStatus.visibility = View.VISIBLE
                    tvOrderStatus.setTextColor(
                        ContextCompat.getColor(
                            viewActivity!!,
                            R.color.red
                        )
                    )
                    tvOrderStatus.text = getString(R.string.order_cancelled_by_office)

                    actual_cost_lbl.visibility = View.GONE
                    actual_cost.visibility = View.GONE

                    cl_store_details.visibility = View.GONE
                    delivery_charge_lbl.visibility = View.GONE
                    delivery_charge.visibility = View.GONE
                    cl_delivery_details.visibility = View.GONE

                }

                EnumHelper.OrderStatus.CancelledByCustomer -> {
                    tvNext.visibility = View.GONE

                    tvOrderStatus.visibility = View.VISIBLE
                    tvOrderStatus.setTextColor(
                        ContextCompat.getColor(
                            viewActivity!!,
                            R.color.red
                        )
                    )
                    tvOrderStatus.text = getString(R.string.order_cancelled_by_client)

                    actual_cost_lbl.visibility = View.GONE
                    actual_cost.visibility = View.GONE

                    cl_store_details.visibility = View.GONE
                    delivery_charge_lbl.visibility = View.GONE
                    delivery_charge.visibility = View.GONE
                    cl_delivery_details.visibility = View.GONE

                }
                else -> {
                }
            }
        }
    }

    /**
     * Throws UninitializedPropertyAccessException if it is called before initviews assigns the
     * model.
     */
    override fun doRetriveModel(): RequestDetailActivityModel {
        return model
    }

    /**
     * Always returns this activity, which is why the viewActivity!! uses in this class hold.
     */
    override fun getViewActivity(): AppCompatActivity? {
        return this
    }
}
