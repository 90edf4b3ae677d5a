/*
 * Shows one order on a night-styled map and lets the driver submit, edit or cancel a bid on it. On
 * creation it reads the order id and details from the launching intent, asks the map fragment for
 * the map, and queries the server for the driver's active bid. activeBidSuccess then switches the
 * bid controls and draws the route from either the active bid or the order, waiting for the map
 * when the reply comes first. Bid entry is handed to SubmitBidFragment with price bounds taken
 * from that data, and cancelling goes through the repository. Sticky bus events, received only
 * between onStart and onStop, reload the bid or move the driver to the chat or main screen when
 * the order status changes.
 */
package com.elbebex.driver.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.base.BaseActivity
import com.elbebex.driver.requestmodel.ActiveBidRequest
import com.elbebex.driver.requestmodel.CancelBidRequest
import com.elbebex.driver.responsemodel.ActiveBidResponse
import com.elbebex.driver.responsemodel.RequestDetailResponse
import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.retrofit.RestApiImpl
import com.elbebex.driver.ui.fragment.SubmitBidFragment
import com.elbebex.driver.utils.BusEvents
import com.elbebex.driver.utils.BusEventsWithData
import com.elbebex.driver.utils.ConnectivityReviever
import com.elbebex.driver.utils.EnumHelper
import com.elbebex.driver.utils.UtilSnackbar
import com.elbebex.driver.utils.Utils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import org.greenrobot.eventbus.Subscribe

class MapActivity : BaseActivity(), OnMapReadyCallback {

    /**
     * Order id from the launching intent, forwarded unchanged to SubmitBidFragment in both add and
     * edit mode.
     */
    private var requestId: String? = null
    /**
     * Order details passed in as a parcelable; they supply the route and price bounds when the
     * driver has no active bid.
     */
    private var requestDetailResponse: RequestDetailResponse? = null
    /**
     * Last body from the active-bid call; its bisExists flag decides which controls show, which
     * route is drawn, what the location button frames and how back navigation finishes.
     */
    private var activeBidResponse: ActiveBidResponse? = null
    lateinit var mMap: GoogleMap
    /**
     * Price bounds handed to the bid sheet; activeBidSuccess fills them from the bid's request
     * when a bid exists and from the intent's order otherwise.
     */
    private var loweLimit: Double? = null
    private var higherLimit: Double? = null
    lateinit var repository: ApiRepository
    /**
     * Root view of the map fragment, kept so onMapReady can look up the location button inside it.
     */
    private var mapView: View? = null

    /**
     * mMap is lateinit and assigned in onMapReady. If the reply comes first, this runs again once
     * the map is ready.
     */
    private fun activeBidSuccess() {
        if (!::mMap.isInitialized) {
            (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { activeBidSuccess() }
            return
        }
        // Nothing is shown or drawn until an active-bid body has been stored.
        activeBidResponse?.let {
            // bisExists == 1 means the driver already bid, so the add controls are hidden and
            // edit, cancel and the current amount are shown.
            if (it.bisExists == 1) {
                findViewById<TextView>(R.id.submit_a_bid).visibility = View.GONE
                findViewById<Button>(R.id.btnAddBid).visibility = View.GONE
                findViewById<Button>(R.id.btnEditBid).visibility = View.VISIBLE
                findViewById<TextView>(R.id.cancel_bid).visibility = View.VISIBLE
                findViewById<TextView>(R.id.bid_amount).visibility = View.VISIBLE
                findViewById<TextView>(R.id.bid_amount_lbl).visibility = View.VISIBLE
                findViewById<CardView>(R.id.cardView).visibility = View.VISIBLE

                loweLimit = it.bid?.request?.lowerLimit
                higherLimit = it.bid?.request?.higherLimit

                // The amount is shown with the currency string appended, e.g. 150.0 followed by
                // the sr string.
                it.bid?.let { bid ->
                    findViewById<TextView>(R.id.bid_amount).text =
                        "${bid.amount} ${getString(R.string.sr)}"
                    // Coordinates arrive longitude first, so index 1 becomes latitude and index 0
                    // longitude; a source of [46.7, 24.7] is drawn at LatLng(24.7, 46.7).
                    drawSourceDestMarker(
                        mMap,
                        LatLng(
                            bid.request!!.sourceLocation!!.coordinates!![1],
                            bid.request!!.sourceLocation!!.coordinates!![0]
                        ),
                        LatLng(
                            bid.request!!.destLocation!!.coordinates!![1],
                            bid.request!!.destLocation!!.coordinates!![0]
                        ), true
                    )
                }
            } else {
                // Without a bid only the submit prompt, add button and card are turned on; edit
                // and cancel keep whatever visibility the layout gives them.
                findViewById<TextView>(R.id.submit_a_bid).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnAddBid).visibility = View.VISIBLE
                findViewById<CardView>(R.id.cardView).visibility = View.VISIBLE

                // Bounds and route come from the intent's order instead of the bid, using the same
                // longitude-first coordinate order.
                requestDetailResponse?.let { requestResponse ->
                    loweLimit = requestResponse.order?.lowerLimit
                    higherLimit = requestResponse.order?.higherLimit
                    drawSourceDestMarker(
                        mMap,
                        LatLng(
                            requestResponse.order!!.sourceLocation!!.coordinates!![1],
                            requestResponse.order!!.sourceLocation!!.coordinates!![0]
                        ),
                        LatLng(
                            requestResponse.order!!.destLocation!!.coordinates!![1],
                            requestResponse.order!!.destLocation!!.coordinates!![0]
                        ),
                        true
                    )
                }
            }
        }
    }

    /**
     * Cancels the bid held in activeBidResponse; an outputCode of 1 restarts at MainActivity, any
     * other code shows the server message.
     */
    private fun cancelBid() {
        getViewActivity()?.let { activity ->
            if (!ConnectivityReviever.isNetworkConnected(activity)) {
                // Offline: a snackbar is shown and no request is sent.
                UtilSnackbar.showSnakbarTypeThree(
                    activity.findViewById(android.R.id.content),
                    activity
                )
                return@let
            }
            val request = CancelBidRequest().apply {
                // The driver id is read from shared preferences under "driver_id".
                this.driverId = Utils.getPreferencesInt(activity, "driver_id")
                this.bidId = activeBidResponse?.bid?.id
            }
            // The loader is shown before the call and hidden first thing in both callbacks.
            showProgress()
            repository.cancelBid(
                request,
                onSuccess = {
                    hideProgress()
                    it?.let { response ->
                        if (response.outputCode == 1) {
                            startActivity(
                                Intent(getViewActivity(), MainActivity::class.java).apply {
                                    // NEW_TASK with CLEAR_TASK drops this activity and the rest of
                                    // the back stack, so back from MainActivity does not return
                                    // here.
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                }
                            )
                        } else
                            showError(response.message)
                    }
                },
                onError = {
                    hideProgress()
                    it!!.message?.let { message ->
                        showError(message)
                    }
                }
            )
        }
    }


    /**
     * Fetches the driver's active bid; called from setupViews and again on each RefreshMap event.
     */
    private fun getActiveBid() {
        getViewActivity()?.let { activity ->
            if (!ConnectivityReviever.isNetworkConnected(activity)) {
                UtilSnackbar.showSnakbarTypeThree(
                    activity.findViewById(android.R.id.content),
                    activity
                )
                return@let
            }
            val request = ActiveBidRequest().apply {
                this.driverId = Utils.getPreferencesInt(activity, "driver_id")
            }
            showProgress()
            repository.activeBid(
                request,
                onSuccess = {
                    hideProgress()
                    it?.let { response ->
                        response.body?.let { this.activeBidResponse = it }
                        // The body is stored before the code is checked, so a non-1 reply still
                        // replaces activeBidResponse when it carries a body; only outputCode 1
                        // refreshes the screen.
                        if (response.outputCode == 1) {
                            activeBidSuccess()
                        } else
                            showError(response.message)
                    }
                },
                onError = {
                    hideProgress()
                    it!!.message?.let { message ->
                        showError(message)
                    }
                }
            )
        }
    }

    private fun setupMap() {
        // Get the SupportMapFragment and request notification
        // when the map is ready to be used.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady is called on this activity once the map is available, which may happen after
        // the active-bid reply.
        mapFragment.getMapAsync(this)
        // The fragment's view is captured now so onMapReady can search it for the location button.
        this.mapView = mapFragment.view
    }

    /**
     * Must run after setContentView; repository is created before getActiveBid because that call
     * uses it.
     */
    private fun setupViews() {
        requestId = intent.getStringExtra("request_id")
        requestDetailResponse = intent.getParcelableExtra("requestDetailResponse")
        repository = RestApiImpl(getViewActivity()!!)
        getActiveBid()

        // Opens the bid sheet in add mode (isFromAdd true) with the order id and the bounds last
        // set by activeBidSuccess.
        findViewById<Button>(R.id.btnAddBid).setOnClickListener {
            var bottomSheet = SubmitBidFragment()
            val bundle = Bundle()
            bundle.putBoolean("isFromAdd", true)
            bundle.putString("request_id", requestId)
            bundle.putDouble("lower_limit", loweLimit!!)
            bundle.putDouble("higher_limit", higherLimit!!)
            bottomSheet.arguments = bundle
            bottomSheet.show(supportFragmentManager, "SubmitBidBottomSheet")
        }
        // Edit mode passes isFromAdd false plus the current amount and bid id, so the sheet works
        // on the existing bid.
        findViewById<Button>(R.id.btnEditBid).setOnClickListener {
            var bottomSheet = SubmitBidFragment()
            val bundle = Bundle()
            bundle.putBoolean("isFromAdd", false)
            bundle.putDouble("amount", activeBidResponse?.bid?.amount!!)
            bundle.putString("request_id", requestId)
            bundle.putString("bid_id", activeBidResponse?.bid?.id)
            bundle.putDouble("lower_limit", loweLimit!!)
            bundle.putDouble("higher_limit", higherLimit!!)
            bottomSheet.arguments = bundle
            bottomSheet.show(supportFragmentManager, "SubmitBidBottomSheet")
        }
        findViewById<TextView>(R.id.cancel_bid).setOnClickListener {
            cancelBid()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first, since setupMap and setupViews look up the map fragment and
        // views in it.
        setContentView(R.layout.activity_map)
        setupMap()
        setupViews()
        findViewById<Toolbar>(R.id.toolbar_header).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Centres on the user location kept by the application instance, then zooms half a level
     * further, e.g. from 15 to 15.5.
     */
    private fun zoomToCurrentLocation() {
        val currentLocationLatLong = LatLng(
            ElbeBexApplication.instance.userLocation.latitude,
            ElbeBexApplication.instance.userLocation.longitude
        )
        mMap.moveCamera(
            CameraUpdateFactory.newLatLng(currentLocationLatLong)
        )
        // Zoom in slightly from the current level.
        mMap.moveCamera(CameraUpdateFactory.zoomTo(mMap.cameraPosition.zoom + 0.5f))
    }

    override fun onMapReady(googleMap: GoogleMap) {
        getViewActivity()?.let {
            // The night style is applied whether or not location permission was granted.
            googleMap.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(
                    it, R.raw.mapstyle_night
                )
            )

            // mMap is assigned before the permission check, so activeBidSuccess can draw even when
            // the settings below are skipped.
            mMap = googleMap
            // The my-location layer requires fine location permission, so all map options sit
            // behind this check; nothing in this class requests the permission.
            if (ContextCompat.checkSelfPermission(
                    it,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Zoom is capped at level 20.
                mMap.setMaxZoomPreference(20f)
                mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                mMap.isTrafficEnabled = true
                mMap.isIndoorEnabled = false
                mMap.isBuildingsEnabled = true
                mMap.uiSettings.isZoomControlsEnabled = true
                mMap.isMyLocationEnabled = true
                mMap.uiSettings.isMyLocationButtonEnabled = true

                mapView?.let {
                    // The button is looked up inside the fragment's view by a fixed id, and the
                    // listener is set only when that lookup finds a view.
                    val locationButton = it.findViewById<View>("1".toInt())
                    locationButton?.let {
                        // On tap the camera fits the user location, pickup and drop-off; the last
                        // two come from the bid when bisExists is 1, else from the intent's order.
                        mMap.setOnMyLocationButtonClickListener(
                            object : GoogleMap.OnMyLocationButtonClickListener {
                                override fun onMyLocationButtonClick(): Boolean {
                                    activeBidResponse?.let {
                                        if (it.bisExists == 1) {
                                            zoomRoute(
                                                mMap,
                                                listOf(
                                                    LatLng(
                                                        ElbeBexApplication.instance.userLocation.latitude,
                                                        ElbeBexApplication.instance.userLocation.longitude
                                                    ),
                                                    LatLng(
                                                        it.bid?.request?.sourceLocation?.coordinates!![1],
                                                        it.bid?.request?.sourceLocation?.coordinates!![0]
                                                    ),
                                                    LatLng(
                                                        it.bid?.request?.destLocation?.coordinates!![1],
                                                        it.bid?.request?.destLocation!!.coordinates!![0]
                                                    )
                                                )
                                            )
                                        } else {
                                            zoomRoute(
                                                mMap,
                                                listOf(
                                                    LatLng(
                                                        ElbeBexApplication.instance.userLocation.latitude,
                                                        ElbeBexApplication.instance.userLocation.longitude
                                                    ),
                                                    LatLng(
                                                        requestDetailResponse?.order?.sourceLocation?.coordinates!![1],
                                                        requestDetailResponse?.order?.sourceLocation!!.coordinates!![0]
                                                    ),
                                                    LatLng(
                                                        requestDetailResponse?.order?.destLocation?.coordinates!![1],
                                                        requestDetailResponse?.order?.destLocation!!.coordinates!![0]
                                                    )
                                                )
                                            )
                                        }
                                    }

                                    // Returning true marks the tap as handled, so the map's
                                    // default move to the user location does not run; with no
                                    // active-bid body the tap does nothing.
                                    return (true)
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * The loader belongs to the application instance; getViewActivity returns this, so the let
     * body always runs.
     */
    override fun showProgress() {
        getViewActivity()?.let {
            ElbeBexApplication.instance.loader.show(it)
        }
    }

    override fun hideProgress() {
        getViewActivity()?.let {
            ElbeBexApplication.instance.loader.hide(it)
        }
    }

    /**
     * Errors appear as a snackbar on the content root view.
     */
    override fun showError(message: String) {
        UtilSnackbar.showError(
            getViewActivity()?.findViewById(android.R.id.content),
            message
        )
    }

    override fun getViewActivity(): AppCompatActivity? = this

    /**
     * After the default back handling, an existing bid finishes every activity below in the same
     * affinity; otherwise only this activity is finished.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (activeBidResponse?.bisExists == 1) {
            finishAffinity()
        } else {
            finish()
        }
    }

    /**
     * Being sticky, an event posted while this screen is stopped is delivered on the next register
     * in onStart.
     */
    @Subscribe(sticky = true)
    fun onEvent(event: BusEvents.RefreshMap) {
        getActiveBid()
        // hideBnv is called on bnvVisibilityListener only when one is set.
        bnvVisibilityListener?.hideBnv()
        // Removing the sticky event keeps it from being handled again on the next register.
        ElbeBexApplication.instance.eventBus.removeStickyEvent(event)
    }

    @Subscribe(sticky = true)
    fun onEvent(event: BusEventsWithData.NotificationData) {
        event.status?.let {
            // The status arrives as text; a value that does not parse as an Int falls back to
            // fromInt(0), and a null from fromInt leads to no action.
            val eNotificationData: EnumHelper.OrderStatus? = try {
                EnumHelper.OrderStatus.fromInt(it.toInt())
            } catch (e: Exception) {
                e.printStackTrace()
                EnumHelper.OrderStatus.fromInt(0)
            }
            eNotificationData?.let { orderStatus ->
                when (orderStatus) {
                    // Accepted moves the driver to the chat screen with a cleared task.
                    EnumHelper.OrderStatus.Accepted -> {
                        startActivity(
                            Intent(getViewActivity(), ChatActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            }
                        )
                    }

                    // A rejected bid or either cancellation sends the driver back to MainActivity;
                    // every other status is ignored.
                    EnumHelper.OrderStatus.BidRejected,
                    EnumHelper.OrderStatus.CancelledByOffice,
                    EnumHelper.OrderStatus.CancelledByCustomer -> {
                        startActivity(
                            Intent(getViewActivity(), MainActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            }
                        )
                    }
                    else -> {
                    }
                }
            }
        }
        // The event is removed even when it had no status, so each one is handled at most once.
        ElbeBexApplication.instance.eventBus.removeStickyEvent(event)
    }

    override fun onStart() {
        super.onStart()
        // Registering delivers any pending sticky events; after unregistering in onStop, new
        // events wait as sticky until the next start.
        ElbeBexApplication.instance.eventBus.register(this)
    }

    override fun onStop() {
        ElbeBexApplication.instance.eventBus.unregister(this)
        super.onStop()
    }
}
