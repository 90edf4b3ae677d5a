/*
 * Shows the driver's earlier requests in a list and opens the detail screen for the one tapped.
 * setupViews builds the model and presenter, writes the stored driver id into the model's client
 * request and starts the load through the presenter. The View callbacks previousOrderSucess and
 * previousOrderError then fill the list or show the error. The presenter's bus is registered in
 * onStart and unregistered in onStop. doRetriveModel exposes the model, which holds both the
 * request and the loaded orders.
 */
package com.elbebex.driver.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.elbebex.driver.R
import com.elbebex.driver.adapter.PreviousRequestAdapter
import com.elbebex.driver.base.BaseFragment
import com.elbebex.driver.mvp.model.PreviousRequestFragmentModel
import com.elbebex.driver.mvp.presenter.PreviousRequestFragmentPresenterImpl
import com.elbebex.driver.ui.activity.RequestDetailActivity
import com.elbebex.driver.utils.UtilSnackbar
import com.elbebex.driver.utils.Utils

import kotlinx.android.synthetic.main.fragment_previous.*

import com.elbebex.driver.mvp.presenter.PreviousRequestFragmentPresenter

class PreviousRequestFragment : BaseFragment(), PreviousRequestFragmentPresenter.View {

    lateinit var presenter: PreviousRequestFragmentPresenterImpl
    lateinit var model: PreviousRequestFragmentModel
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var adapter: PreviousRequestAdapter
    var type: String? = null

    /*
        * On CreateView
        * */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): android.view.View? {
        return inflater.inflate(
            R.layout.fragment_previous,
            container, false
        )
    }

    /*
    * On View Created
    * */
    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    /*
    * Setup views
    * */
    private fun setupViews() {
        // The model is created first because the next step writes the driver id into its client
        // request through doRetriveModel.
        model = PreviousRequestFragmentModel(getViewActivity()!!)
        presenter = PreviousRequestFragmentPresenterImpl(this)
        doRetriveModel().clientRequest.driverId =
            Utils.getPreferencesInt(getViewActivity()!!, "driver_id").toString()
        // The load starts before the list is configured. The adapter is only attached later, in
        // previousOrderSucess.
        presenter.previousOrder()
        // Fixed size tells the RecyclerView that item changes do not alter its own size, so it
        // need not re-measure itself.
        recycle_view.setHasFixedSize(true)
        linearLayoutManager = LinearLayoutManager(context)
        recycle_view.layoutManager = linearLayoutManager
        recycle_view.itemAnimator = DefaultItemAnimator()
    }


    /*
    * Registering Bus
    * */
    override fun onStart() {
        super.onStart()
        // onStart runs after onViewCreated, so the presenter created in setupViews already exists
        // here.
        presenter.registerBus()
    }

    /*
    * On Previous order success (To Set the List view)
    * */
    override fun previousOrderSucess() {
        getViewActivity()?.let {
            // When the activity is finishing, the views are left untouched.
            if (it.isFinishing) return
            else {
                recycle_view.setEmptyView(empty_view)
                // A new adapter is built on each success, so a refresh replaces the whole list.
                // The click lambda receives the tapped position.
                adapter = PreviousRequestAdapter(
                    it, doRetriveModel().previousRequestFragmentDomain()
                        .previousOrderListResponse.orders
                ) {
                    // The position indexes the order list again to get its id, which is sent as
                    // request_id. If the orders list is null, the extra is null.
                    startActivity(
                        Intent(
                            getViewActivity(),
                            RequestDetailActivity::class.java
                        ).putExtra(
                            "request_id",
                            doRetriveModel().previousRequestFragmentDomain().previousOrderListResponse.orders?.get(
                                it
                            )?.id
                        )
                    )
                }
                recycle_view.adapter = adapter
                adapter.notifyDataSetChanged()
            }
        }
    }

    /*
        * Sending Progress Bar when api is calling
        * */
    override fun showProgress() {
        // The safe call skips the progress bar when it cannot be found, for example after the view
        // is destroyed.
        pb?.visibility = android.view.View.VISIBLE
    }

    /*
    * Hide Progress Bar When api stop calling
    * */
    override fun hideProgress() {
        pb?.visibility = android.view.View.GONE
    }

    /*
    * Unregister Bus Previous Order
    * */
    override fun onStop() {
        // Unregistering happens before super.onStop, the reverse of onStart, where registering
        // follows super.onStart.
        presenter.unRegisterBus()
        super.onStop()
    }

    /*
    * Refresh Request List
    * */
    override fun refreshList() {
        // Refreshing repeats the same load, and its success rebuilds the adapter.
        presenter.previousOrder()
    }

    /*
        * Getting ViewActivity
        * */
    override fun getViewActivity(): AppCompatActivity? {
        return activity as AppCompatActivity?
    }

    override fun showError(message: String) {

    }

    /**
     * The message may be null and is passed on unchanged.
     */
    override fun previousOrderError(message: String?) {
        getViewActivity()?.let {
            if (it.isFinishing) return
            else
                UtilSnackbar.showError(it.findViewById(android.R.id.content), message)
        }
    }

    override fun doRetriveModel(): PreviousRequestFragmentModel {
        // This returns the model set in setupViews. Calling it earlier throws, because the
        // lateinit field is not yet set.
        return model
    }
}
