/*
 * Lists the driver's active orders and opens the detail screen for a tapped one. setupViews
 * creates the model and presenter, puts the driver id from preferences into the request, asks the
 * presenter for the list and prepares the RecyclerView. The presenter answers through
 * clientRequestSucess or clientRequestError, and refreshList repeats the same request. The
 * presenter's bus is registered in onStart and unregistered in onStop; in the fragment lifecycle
 * onStart follows onViewCreated, where the presenter is created.
 */
package com.elbebex.driver.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.elbebex.driver.R
import com.elbebex.driver.adapter.ActiveRequestAdapter
import com.elbebex.driver.base.BaseFragment
import com.elbebex.driver.mvp.model.ActiveRequestFragmentModel
import com.elbebex.driver.mvp.presenter.ActiveRequestFragmentPresenter
import com.elbebex.driver.mvp.presenter.ActiveRequestFragmentPresenterImpl
import com.elbebex.driver.ui.activity.RequestDetailActivity
import com.elbebex.driver.utils.UtilSnackbar
import com.elbebex.driver.utils.Utils

import kotlinx.android.synthetic.main.fragment_active.*
import kotlinx.android.synthetic.main.fragment_active.view.*

class ActiveRequestFragment : BaseFragment(), ActiveRequestFragmentPresenter.View {

    // Created in setupViews. Because it is lateinit, reading it through doRetriveModel before
    // onViewCreated throws.
    lateinit var model: ActiveRequestFragmentModel

    override fun getViewActivity(): AppCompatActivity? {
        return if (activity == null) null else activity as AppCompatActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_active, container, false)
    }

    override fun doRetriveModel(): ActiveRequestFragmentModel {
        return model
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews()
    }

    private fun setupViews() {

        model = ActiveRequestFragmentModel(viewActivity!!)
        presenter = ActiveRequestFragmentPresenterImpl(this)
        // The driver id is kept as an int preference and sent as its string form. It is set before
        // the request is made.
        doRetriveModel().clientRequest.driverId = Utils.getPreferencesInt(viewActivity!!, "driver_id").toString()
        presenter.getClientRequest()

        recycle_view.setHasFixedSize(true)
        linearLayoutManager = LinearLayoutManager(context)
        recycle_view.layoutManager = linearLayoutManager
        recycle_view.itemAnimator = DefaultItemAnimator()
    }


    // Rebuilt on every successful load.
    lateinit var adapter: ActiveRequestAdapter

    override fun clientRequestSucess() {
        viewActivity?.apply {
            if (isFinishing) return
            recycle_view.setEmptyView(empty_view)
            // A click passes the row position, and the id is read from the same orders list, so
            // the extra is null if the list is null. Inside apply the receiver is the activity, so
            // the label sends startActivity to the fragment instead.
            adapter = ActiveRequestAdapter(
                viewActivity!!, doRetriveModel().activeRequestFragmentDomain.activeOrderListResponse.orders
            ) { it ->
                this@ActiveRequestFragment.startActivity(
                    Intent(getViewActivity(), RequestDetailActivity::class.java)
                        .putExtra(
                            "request_id", doRetriveModel().activeRequestFragmentDomain.activeOrderListResponse.orders?.get(it)?.id
                        )
                )
            }
            recycle_view.adapter = adapter
            adapter.notifyDataSetChanged()
        }
    }

    override fun clientRequestError(message: String?) {
        viewActivity?.apply {
            if (isFinishing) return
            UtilSnackbar.showError(findViewById<View>(android.R.id.content), message)
        }
    }

    // Reuses the driver id already set on the model, so setupViews must have run first.
    override fun refreshList() {
        presenter.getClientRequest()
    }

    override fun showProgress() {
        if (requireView().pb != null) {
            requireView().pb.visibility = View.VISIBLE
        }
    }

    lateinit var presenter: ActiveRequestFragmentPresenterImpl
    override fun hideProgress() {
        if (requireView().pb != null) {
            requireView().pb.visibility = View.GONE
        }
    }

    override fun showError(message: String) {
        UtilSnackbar.showError(viewActivity?.findViewById<View>(android.R.id.content), message)
    }

    override fun onStart() {
        super.onStart()
        presenter.registerBus()
    }

    // Unregisters before the base onStop runs, mirroring the registration that happens after the
    // base onStart.
    override fun onStop() {
        presenter.unRegisterBus()
        super.onStop()
    }

    lateinit var linearLayoutManager: LinearLayoutManager
}
