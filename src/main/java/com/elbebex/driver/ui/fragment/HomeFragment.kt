/*
 * Drives the driver's home screen: after the view is created it builds a model and presenter, asks
 * for the active bid and bonus plans, and sets up a vertical request list and a horizontal bonus
 * list. The presenter reports back through the View callbacks. activeBidSucess either opens the
 * map or chat screen for an existing bid or moves on to the online check.
 * checkOnlineOfflineSuccess then decides whether to load client requests and start the service.
 * The slide button and the go-online/offline callbacks switch state from the last online flag
 * stored in the model, while sticky notification events reload requests.
 */
package com.elbebex.driver.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.adapter.BonusAdapter
import com.elbebex.driver.adapter.ClientRequestAdapter
import com.elbebex.driver.base.BaseFragment
import com.elbebex.driver.mvp.model.HomeFragmentModel
import com.elbebex.driver.mvp.presenter.HomeFragmentPresenter
import com.elbebex.driver.mvp.presenter.HomeFragmentPresenterImpl
import com.elbebex.driver.ui.activity.ChatActivity
import com.elbebex.driver.ui.activity.MapActivity
import com.elbebex.driver.ui.activity.RequestDetailActivity
import com.elbebex.driver.utils.BusEventsWithData
import com.elbebex.driver.utils.ContextWrapper
import com.elbebex.driver.utils.EnumHelper
import com.elbebex.driver.utils.UtilSnackbar
import com.elbebex.driver.utils.Utils
import com.ncorti.slidetoact.SlideToActView
import kotlinx.android.synthetic.main.fragment_home.*
import org.greenrobot.eventbus.Subscribe

class HomeFragment : BaseFragment(), HomeFragmentPresenter.View {
    private lateinit var model: HomeFragmentModel

    private lateinit var presenter: HomeFragmentPresenterImpl

    private lateinit var adapter: ClientRequestAdapter

    private lateinit var linearLayoutManager: LinearLayoutManager

    private var currentOrderStatus: EnumHelper.OrderStatus? = null

    /**
     * The online flag comes from the last status response, so a slide always asks for the opposite
     * state: online == 1 sends goOffline, and any other value, including 0 or a response never
     * received, sends goOnline.
     */
    private val swipeButtonCompleteListener = object : SlideToActView.OnSlideCompleteListener {
        override fun onSlideComplete(view: SlideToActView) {
            if (doRetriveModel().homeFragmentDomain().onlineOfflineStatusResponse.online == 1) {
                presenter.goOffline()
            } else {
                presenter.goOnline()
            }
        }
    }

    /**
     * Writes the driver id and the current location as strings into the model's shared
     * clientRequest before the presenter call, so it must run after setupViews has created the
     * model; a latitude of 30.05 is stored as "30.05".
     */
    private fun callRequestListAPI() {
        val activity = getViewActivity() ?: return
        val clientRequestModel = doRetriveModel().clientRequest
        clientRequestModel.driverId = Utils.getPreferencesInt(activity, "driver_id").toString()
        clientRequestModel.latitude = ElbeBexApplication.instance.userLocation.latitude.toString()
        clientRequestModel.longitude = ElbeBexApplication.instance.userLocation.longitude.toString()
        presenter.getClientRequest()
    }

    private fun checkOnlineOffline() {
        presenter.checkOnlineOffline()
    }

    private fun setupViews() {
        val activity = getViewActivity() ?: return

        // Model and presenter are lateinit and set only here, so a callback or event reaching
        // doRetriveModel before this line, or after the early return above, throws
        // UninitializedPropertyAccessException.
        model = HomeFragmentModel(activity)
        presenter = HomeFragmentPresenterImpl(this)

        // For Arabic, the slider runs in the reverse direction to suit right-to-left layout.
        if (ContextWrapper.getLanguage(activity) == "ar") {
            swipe_button.isReversed = true
        }

        // The driver id is set on activeBidRequest first so the active-bid call that follows
        // carries it.
        doRetriveModel().activeBidRequest.driverId = Utils.getPreferencesInt(activity, "driver_id")
        presenter.getActiveBid()

        recycle_view.setHasFixedSize(true)
        linearLayoutManager = LinearLayoutManager(context)
        recycle_view.layoutManager = linearLayoutManager
        recycle_view.itemAnimator = DefaultItemAnimator()

        swipe_button.onSlideCompleteListener = swipeButtonCompleteListener

        presenter.getBonus()

        rv_bonus_plans.setHasFixedSize(true)
        rv_bonus_plans.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        rv_bonus_plans.itemAnimator = DefaultItemAnimator()
    }

    /**
     * Event Bus For Driver Notification *
     * @param event
     */
    @Subscribe(sticky = true)
    fun onEvent(event: BusEventsWithData.NotificationData) {
        // A null status is ignored, but the event is still removed below; a non-numeric status
        // such as "x" throws in toInt and falls back to fromInt(0).
        event.status?.let { notificationStatus ->
            val orderStatus: EnumHelper.OrderStatus? = try {
                EnumHelper.OrderStatus.fromInt(notificationStatus.toInt())
            } catch (e: Exception) {
                e.printStackTrace()
                EnumHelper.OrderStatus.fromInt(0)
            }

            // Only submitted or cancelled orders refresh the list, and only while the driver is
            // online.
            if (orderStatus != null) {
                when (orderStatus) {
                    EnumHelper.OrderStatus.Submitted,
                    EnumHelper.OrderStatus.CancelledByCustomer,
                    EnumHelper.OrderStatus.CancelledByOffice -> {
                        if (doRetriveModel().homeFragmentDomain().onlineOfflineStatusResponse.online == 1) {
                            callRequestListAPI()
                        }
                    }
                    else -> {
                    }
                }
            }
        }
        // Removing the sticky event stops the same notification from being delivered again when
        // onStart registers the fragment next time.
        ElbeBexApplication.instance.eventBus.removeStickyEvent(event)
    }

    override fun activeBidSucess() {
        val navController = findNavController()
        // Only react while this fragment is the current destination
        if (navController.currentDestination?.id != R.id.homeFragment) {
            return
        }

        // If the fragment has no activity, the method stops here and no service, navigation or
        // online check follows.
        val activity = getViewActivity() ?: return

        // A missing status makes status!! throw; the catch maps that case to fromInt(0).
        if (doRetriveModel().homeFragmentDomain().activeBidResponse.bisExists == 1) {
            Utils.startService(activity)
            currentOrderStatus = try {
                val status = doRetriveModel().homeFragmentDomain().activeBidResponse.bid?.request?.status
                EnumHelper.OrderStatus.fromInt(status!!)
            } catch (e: Exception) {
                e.printStackTrace()
                EnumHelper.OrderStatus.fromInt(0)
            }

            currentOrderStatus?.let { orderStatus ->
                when (orderStatus) {
                    EnumHelper.OrderStatus.HasBids -> {
                        val intent = Intent(getViewActivity(), MapActivity::class.java)
                        val requestId = doRetriveModel().homeFragmentDomain().activeBidResponse.bid?.request?.id
                        intent.putExtra("request_id", requestId!!)
                        // NEW_TASK with CLEAR_TASK starts the target as the root of a fresh task,
                        // so back navigation does not return to this screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                    }

                    EnumHelper.OrderStatus.Accepted,
                    EnumHelper.OrderStatus.ArrivedToStore,
                    EnumHelper.OrderStatus.OnTheWay,
                    EnumHelper.OrderStatus.ArrivedToClient -> {
                        val intent = Intent(getViewActivity(), ChatActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                    }
                    else -> {
                    }
                }
            }

        } else {
            //Currently No Active Bid Go for Check Online Offline
            checkOnlineOffline()
        }
    }

    override fun bonusSuccess() {
        val activity = getViewActivity() ?: return

        // Null or empty plans return early and leave the bonus list without an adapter; null
        // entries are dropped before the adapter gets the list.
        val bonusPlans = doRetriveModel().homeFragmentDomain().bonusPlan.plans

        if (bonusPlans.isNullOrEmpty()) {
            return
        }

        val bonusAdapter = BonusAdapter(activity, bonusPlans.filterNotNull())
        rv_bonus_plans.adapter = bonusAdapter
    }

    override fun checkOnlineOfflineSuccess() {
        val navController = findNavController()
        // Only react while this fragment is the current destination
        if (navController.currentDestination?.id != R.id.homeFragment) {
            return
        }

        val activity = getViewActivity() ?: return

        // The button is shown in both branches with the label for the opposite action; only the
        // online branch loads requests and starts the service, and only the offline branch shows
        // the overlay.
        if (doRetriveModel().homeFragmentDomain().onlineOfflineStatusResponse.online == 1) {
            swipe_button.visibility = View.VISIBLE
            swipe_button.text = getString(R.string.go_offline)

            callRequestListAPI()

            Utils.startService(activity)
        } else {
            swipe_button.text = getString(R.string.go_online)
            swipe_button.visibility = View.VISIBLE
            offline_view.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the error as a snackbar on the activity's content root, unless the activity has gone
     * or is finishing.
     */
    override fun clientRequestError(message: String?) {
        val activity = getViewActivity() ?: return
        if (activity.isFinishing) {
            return
        }
        UtilSnackbar.showError(activity.findViewById(android.R.id.content), message)
    }

    override fun clientRequestSucess() {
        val activity = getViewActivity() ?: return
        if (activity.isFinishing) {
            return
        }

        // A new adapter is built on every success, and the click handler reads the model's list
        // when it is tapped, so the position indexes the latest loaded requests.
        recycle_view.setEmptyView(empty_view)
        adapter = ClientRequestAdapter(activity, doRetriveModel().homeFragmentDomain().clientReqListResponse.requests) { position ->
            //Request Detail
            startActivity(Intent(getViewActivity(), RequestDetailActivity::class.java).putExtra("request_id", doRetriveModel().homeFragmentDomain().clientReqListResponse.requests?.get(position)?.id.toString()))
        }
        recycle_view.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    override fun doRetriveModel(): HomeFragmentModel {
        return model
    }

    override fun getViewActivity(): AppCompatActivity? {
        // Returns null while the fragment is detached, which the early returns above rely on.
        return activity as AppCompatActivity?
    }

    override fun goOfflineError(message: String?) {
        // Resetting the slider lets the driver slide again after a failed request.
        swipe_button.resetSlider()
        message?.let { showError(it) }
    }

    /**
     * Going offline also stops the service started when the driver was online.
     */
    override fun goOfflineSuccess() {
        swipe_button.resetSlider()
        swipe_button.text = getString(R.string.go_online)
        offline_view.visibility = View.VISIBLE
        activity?.let {
            Utils.stopService(it)
        }
    }

    override fun goOnlineError(message: String?) {
        swipe_button.resetSlider()
        message?.let { showError(it) }
    }

    /**
     * Mirrors goOfflineSuccess: hides the overlay, reloads requests and starts the service.
     */
    override fun goOnlineSuccess() {
        offline_view.visibility = View.GONE
        swipe_button.resetSlider()
        swipe_button.text = getString(R.string.go_offline)

        callRequestListAPI()
        activity?.let {
            Utils.startService(it)
        }
    }

    override fun hideProgress() {
        // The safe call tolerates a missing progress view when the layout is not attached.
        pb?.visibility = View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop limits event delivery to the started state;
        // a pending sticky event arrives right after registration.
        ElbeBexApplication.instance.eventBus.register(this)
    }

    override fun onStop() {
        ElbeBexApplication.instance.eventBus.unregister(this)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViews needs the inflated layout, because it reaches the synthetic view references,
        // so it runs here and not in onCreateView.
        setupViews()
    }

    override fun showError(message: String) {
        val activity = getViewActivity() ?: return
        // A finishing activity is skipped so no snackbar is attached to a closing window.
        if (activity.isFinishing) {
            return
        }
        UtilSnackbar.showError(getViewActivity()?.findViewById(android.R.id.content), message)
    }

    override fun showProgress() {
        // Presenter calls showProgress and hideProgress in pairs around requests; each only
        // toggles the same pb view.
        pb?.visibility = View.VISIBLE
    }

}
