/*
 * Shows one request on a Google map and lets the driver add, edit or cancel a bid on it.
 * onCreateView inflates the layout and requests the map asynchronously. onViewCreated then reads
 * the request id and optional request detail from the arguments and fetches the driver's active
 * bid. The reply is kept in activeBidResponse, and activeBidSuccess switches the screen between
 * its bid-exists and submit-bid states, sets the bid limits and draws the route once the map is
 * ready. Back handling, the bid sheet and the my-location button all read that shared state.
 * Between onStart and onStop, EventBus sticky events can refresh the bid or leave the screen.
 */
package com.elbebex.driver.ui.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.base.BaseFragment
import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.requestmodel.ActiveBidRequest
import com.elbebex.driver.requestmodel.CancelBidRequest
import com.elbebex.driver.responsemodel.ActiveBidResponse
import com.elbebex.driver.responsemodel.RequestDetailResponse
import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.retrofit.RestApiImpl
import com.elbebex.driver.ui.activity.MainActivity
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

class MapFragment : BaseFragment(), OnMapReadyCallback {
    private lateinit var mMap: GoogleMap
    private lateinit var repository: ApiRepository
    /**
     * Body of the last active-bid reply, kept even when outputCode is not 1. A bisExists value of
     * 1 selects the edit/cancel state, makes back finish the activity and picks the bid's route
     * for the my-location button.
     */
    private var activeBidResponse: ActiveBidResponse? = null
    private var requestDetailResponse: RequestDetailResponse? = null
    private var requestId: String? = null
    /**
     * Bid limits passed to SubmitBidFragment. They stay null until activeBidSuccess fills them
     * from the bid's request or from the order in requestDetailResponse, and the bid buttons
     * unwrap them with !!.
     */
    private var loweLimit: Double? = null
    private var higherLimit: Double? = null

    /**
     * View of the child SupportMapFragment, kept so onMapReady can look for the built-in
     * my-location button inside it.
     */
    private var mapView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // setupMap must follow the inflate, because the SupportMapFragment with id map comes from
        // this layout and is looked up in childFragmentManager.
        val view: View? = inflater.inflate(R.layout.fragment_map, container, false)
        setupMap()
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enabled from the start and tied to this fragment's lifecycle through addCallback(this,
        // ...), so it is removed when the fragment is destroyed. With an existing bid (bisExists
        // 1), back closes the whole activity; otherwise, including before the first reply arrives,
        // it pops back to the previous destination.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (activeBidResponse?.bisExists == 1)
                    requireActivity().finish()
                else
                    findNavController().popBackStack()
            }
        }
        getViewActivity()?.onBackPressedDispatcher?.addCallback(this, callback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    private fun setupMap() {
        val mapFragment = childFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        mapView = mapFragment.view
    }

    private fun setupViews() {
        // fromBundle throws IllegalArgumentException when request_id is missing or null;
        // requestDetailResponse may be null when the caller sent only the id.
        requestId = MapFragmentArgs.fromBundle(requireArguments()).requestId
        requestDetailResponse =
            MapFragmentArgs.fromBundle(requireArguments()).requestDetailResponse
        // The repository must exist before getActiveBid, which uses it straight away.
        repository = RestApiImpl(getViewActivity()!!)
        getActiveBid()
        requireView().findViewById<Button>(R.id.btnAddBid).setOnClickListener {
            val bottomSheet = SubmitBidFragment()
            val args = Bundle()
            // Add mode sends only the request id and limits; the edit handler below also sends the
            // current amount and bid id from activeBidResponse.
            args.putBoolean("isFromAdd", true)
            args.putString("request_id", requestId)
            args.putDouble("lower_limit", loweLimit!!)
            args.putDouble("higher_limit", higherLimit!!)

            bottomSheet.arguments = args
            bottomSheet.show(childFragmentManager, "SubmitBidBottomSheet")
        }
        requireView().findViewById<Button>(R.id.btnEditBid).setOnClickListener {
            val bottomSheet = SubmitBidFragment()
            val args = Bundle()
            args.putBoolean("isFromAdd", false)
            args.putDouble("amount", activeBidResponse?.bid?.amount!!)
            args.putString("request_id", requestId)
            args.putString("bid_id", activeBidResponse?.bid?.id)
            args.putDouble("lower_limit", loweLimit!!)
            args.putDouble("higher_limit", higherLimit!!)

            bottomSheet.arguments = args
            bottomSheet.show(childFragmentManager, "SubmitBidBottomSheet")
        }
        requireView().findViewById<TextView>(R.id.cancel_bid).setOnClickListener {
            cancelBid()
        }
    }

    override fun showProgress() {
        val act = getViewActivity()
        if (act != null) {
            ElbeBexApplication.instance.loader.show(act);
        }
    }

    override fun hideProgress() {
        val act = getViewActivity()
        if (act != null) {
            ElbeBexApplication.instance.loader.hide(act);
        }
    }

    override fun getViewActivity(): AppCompatActivity? {
        return if (activity == null) {
            null
        } else activity as AppCompatActivity

    }


    override fun showError(message: String) {
        val act = getViewActivity()
        UtilSnackbar.showError(act?.findViewById(android.R.id.content), message)
    }

    /**
     * When offline, skips the call and shows a no-connection snackbar. Otherwise it sends the
     * driver id saved under "driver_id" in preferences. On reply it stores any body before
     * checking outputCode, so activeBidResponse follows the server even when the message is shown
     * as an error. A null response only hides the loader; a failure shows the throwable's message
     * if it has one.
     */
    private fun getActiveBid() {
        val act = getViewActivity()
        if (act != null) {
            if (!ConnectivityReviever.isNetworkConnected(act)) {
                UtilSnackbar.showSnakbarTypeThree(
                    act.findViewById(android.R.id.content),
                    act
                )
                return
            }
            val request = ActiveBidRequest()
            request.driverId = Utils.getPreferencesInt(act, "driver_id")
            showProgress()
            repository.activeBid(
                request,
                { response: MainResponse<ActiveBidResponse>? ->
                    hideProgress()
                    response?.let {
                        response.body?.let { activeBidResponse = it }

                        if (response.outputCode == 1) {
                            activeBidSuccess()
                        } else {
                            showError(response.message)
                        }
                    }

                }
            ) { error: Throwable? ->
                hideProgress()
                error!!.message?.let { showError(it) }
            }
        }
    }

    /**
     * Cancels the bid currently held in activeBidResponse; the bid id is null when no active bid
     * has been loaded. On outputCode 1 the bottom navigation is shown again and the screen pops
     * back; any other code shows the server message.
     */
    private fun cancelBid() {
        val act = getViewActivity()
        if (act != null) {
            if (!ConnectivityReviever.isNetworkConnected(act)) {
                UtilSnackbar.showSnakbarTypeThree(
                    act.findViewById(android.R.id.content),
                    act
                )
                return
            }

            val request = CancelBidRequest()
            request.driverId = Utils.getPreferencesInt(act, "driver_id")
            request.bidId = activeBidResponse?.bid?.id
            showProgress()
            repository.cancelBid(
                request,
                { response: MainResponse<*>? ->
                    hideProgress()
                    response?.let {
                        if (response.outputCode == 1) {
                            bnvVisibilityListener?.showBnv()
                            findNavController().popBackStack()

                        } else {
                            showError(response.message)
                        }
                    }
                }
            ) { error: Throwable? ->
                hideProgress()
                error!!.message?.let { showError(it) }
            }

        }
    }


    /**
     * Chooses the screen state from activeBidResponse. With bisExists 1 it hides the submit
     * controls, shows edit, cancel and the amount, and takes the limits and route from the bid's
     * request. Otherwise it shows the submit controls and takes them from requestDetailResponse.
     * Nothing changes when activeBidResponse is null.
     */
    private fun activeBidSuccess() {
        // mMap is assigned in onMapReady. If the reply comes first, this runs again once the map
        // is ready.
        if (!::mMap.isInitialized) {
            (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { if (isAdded) activeBidSuccess() }
            return
        }
        activeBidResponse?.let { response ->
            if (response.bisExists == 1) {
                requireView().findViewById<TextView>(R.id.submit_a_bid).visibility = View.GONE
                requireView().findViewById<Button>(R.id.btnAddBid).visibility = View.GONE

                requireView().findViewById<Button>(R.id.btnEditBid).visibility = View.VISIBLE

                requireView().findViewById<TextView>(R.id.cancel_bid).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.bid_amount).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.bid_amount_lbl).visibility = View.VISIBLE
                requireView().findViewById<CardView>(R.id.cardView).visibility =
                    View.VISIBLE

                val bid = response.bid
                // In the bid-exists state the limits come from the bid's own request, so the edit
                // sheet uses the range stored with the bid.
                loweLimit = bid?.request?.lowerLimit
                higherLimit = bid?.request?.higherLimit
                if (bid != null) {
                    requireView().findViewById<TextView>(R.id.bid_amount).text =
                        "${bid.amount} ${getString(R.string.sr)}"

                    // Coordinates are stored longitude first, so index 1 is latitude: [46.7, 24.7]
                    // becomes LatLng(24.7, 46.7). The destination and the other branch use the
                    // same order.
                    val lat = bid.request.sourceLocation.coordinates[1]
                    val long = bid.request.sourceLocation.coordinates[0]

                    val lat1 = bid.request.destLocation.coordinates[1]
                    val long1 = bid.request.destLocation.coordinates[0]
                    (activity as MainActivity).drawSourceDestMarker(
                        mMap,
                        LatLng(lat, long),
                        LatLng(
                            lat1,
                            long1
                        ) ,true
                    )
                }
            } else {
                requireView().findViewById<TextView>(R.id.submit_a_bid).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.btnAddBid).visibility = View.VISIBLE
                requireView().findViewById<CardView>(R.id.cardView).visibility =
                    View.VISIBLE
                // Without a request detail from the arguments, no route is drawn and the limits
                // stay null.
                if (requestDetailResponse != null) {
                    loweLimit = requestDetailResponse?.order?.lowerLimit
                    higherLimit = requestDetailResponse?.order?.higherLimit
                    val lat = requestDetailResponse?.order?.sourceLocation?.coordinates!![1]
                    val long = requestDetailResponse?.order?.sourceLocation?.coordinates!![0]

                    val lat1 = requestDetailResponse?.order?.destLocation?.coordinates!![1]
                    val long1 = requestDetailResponse?.order?.destLocation?.coordinates!![0]
                    (activity as MainActivity).drawSourceDestMarker(
                        mMap,
                        LatLng(lat, long),
                        LatLng(
                            lat1,
                            long1
                        ) ,true
                    )
                }

            }
        }


    }

    /**
     * Sticky, so a refresh posted while this screen was stopped is delivered on the next register
     * in onStart. Removing the sticky event afterwards stops it from firing again on every later
     * registration.
     */
    @Subscribe(sticky = true)
    fun onEvent(event: BusEvents.RefreshMap) {
        getActiveBid()
        bnvVisibilityListener?.hideBnv()
        ElbeBexApplication.instance.eventBus.removeStickyEvent(
            event
        )
    }


    /**
     * Reacts to a pushed order status. The status string is parsed to an int; a parse failure is
     * logged and treated as OrderStatus.fromInt(0). Every handled case acts only when the map
     * screen is the current destination, so a late event cannot pop or navigate from another
     * screen. Rejected or cancelled bids show the bottom navigation and pop back; an accepted one
     * hides it and opens the chat.
     */
    @Subscribe(sticky = true)
    fun onEvent(event: BusEventsWithData.NotificationData) {
        if (event.status != null) {
            when (try {
                EnumHelper.OrderStatus.fromInt(event.status.toInt())
            } catch (e: Exception) {
                e.printStackTrace()
                EnumHelper.OrderStatus.fromInt(0)
            }) {
                EnumHelper.OrderStatus.BidRejected -> {
                    if (findNavController().currentDestination?.id == R.id.mapFragment) {
                        bnvVisibilityListener?.showBnv()
                        findNavController().popBackStack()
                    }
                }

                EnumHelper.OrderStatus.Accepted -> {
                    if (findNavController().currentDestination?.id == R.id.mapFragment) {
                        bnvVisibilityListener?.hideBnv()
                        val directions = MapFragmentDirections.actionMapFragmentToChatFragment()
                        findNavController().navigate(directions)
                    }
                }
                EnumHelper.OrderStatus.CancelledByCustomer -> {
                    if (findNavController().currentDestination?.id == R.id.mapFragment) {
                        bnvVisibilityListener?.showBnv()
                        findNavController().popBackStack()
                    }
                }
                EnumHelper.OrderStatus.CancelledByOffice -> {
                    if (findNavController().currentDestination?.id == R.id.mapFragment) {
                        bnvVisibilityListener?.showBnv()
                        findNavController().popBackStack()
                    }
                }
                else -> {

                }
            }
        }
        // Removed whether status was null or not and whether or not it matched a case, so the same
        // notification is not replayed.
        ElbeBexApplication.instance.eventBus.removeStickyEvent(
            event
        )
    }


    /**
     * Registering here delivers any pending sticky events at once; unregistering in onStop keeps
     * events from reaching a stopped fragment.
     */
    override fun onStart() {
        super.onStart()
        ElbeBexApplication.instance.eventBus.register(this)
    }

    override fun onStop() {
        ElbeBexApplication.instance.eventBus.unregister(this)
        super.onStop()
    }

    /**
     * Applies the night style and stores the map. It then enables the location layers and controls
     * only when fine-location permission is granted, since isMyLocationEnabled requires it.
     * Without the permission the map keeps its defaults and the custom button handler is not
     * installed.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        val act = getViewActivity()
        if (act != null) {
            googleMap.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(
                    act, R.raw.mapstyle_night
                )
            )
            // mMap is set only here. activeBidSuccess waits for it; the location button is set
            // up below, after it.
            mMap = googleMap
            if (ContextCompat.checkSelfPermission(
                    act,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                mMap.setMaxZoomPreference(20f)
                mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                mMap.isTrafficEnabled = true
                mMap.isIndoorEnabled = false
                mMap.isBuildingsEnabled = true
                mMap.uiSettings.isZoomControlsEnabled = true
                mMap.isMyLocationEnabled = true

                mMap.uiSettings.isMyLocationButtonEnabled = true

                // view id 1 inside the map view holds the built-in my-location button
                if (mapView != null && mapView!!.findViewById<View>("1".toInt()) != null) {
                    // Fits the camera to the driver's current position plus the source and
                    // destination points. It uses the bid's request when bisExists is 1 and the
                    // request detail otherwise. Returning true consumes the click, so the map's
                    // default centering on the user is skipped, even when activeBidResponse is
                    // null and nothing moves.
                    mMap.setOnMyLocationButtonClickListener {
                        activeBidResponse?.let { response ->
                            if (response.bisExists == 1) {
                                (activity as MainActivity).zoomRoute(
                                    mMap,
                                    listOf(
                                        LatLng(
                                            ElbeBexApplication.instance.userLocation.latitude,
                                            ElbeBexApplication.instance.userLocation.longitude
                                        ),
                                        LatLng(
                                            response.bid?.request?.sourceLocation?.coordinates!![1],
                                            response.bid?.request?.sourceLocation?.coordinates!![0]
                                        ),
                                        LatLng(
                                            response.bid?.request?.destLocation?.coordinates!![1],
                                            response.bid?.request?.destLocation?.coordinates!![0]
                                        ),
                                    )
                                )
                            } else {
                                (activity as MainActivity).zoomRoute(
                                    mMap,
                                    listOf(
                                        LatLng(
                                            ElbeBexApplication.instance.userLocation.latitude,
                                            ElbeBexApplication.instance.userLocation.longitude
                                        ),
                                        LatLng(
                                            requestDetailResponse?.order?.sourceLocation?.coordinates!![1],
                                            requestDetailResponse?.order?.sourceLocation?.coordinates!![0]
                                        ),
                                        LatLng(
                                            requestDetailResponse?.order?.destLocation?.coordinates!![1],
                                            requestDetailResponse?.order?.destLocation?.coordinates!![0]
                                        ),
                                    )
                                )
                            }

                        }

                        true
                    }

                }

            }
        }
    }

    /**
     * Centres on the stored user location, then zooms half a level in from the current zoom, so 15
     * becomes 15.5; the second move reads cameraPosition after the first has been applied.
     */
    private fun zoomToCurrentLocation() {
        val cameraUpdate = CameraUpdateFactory.newLatLng(
            LatLng(
                ElbeBexApplication.instance.userLocation.latitude,
                ElbeBexApplication.instance.userLocation.longitude
            )
        )
        mMap.moveCamera(cameraUpdate)

        val cameraUpdateZoom =
            CameraUpdateFactory.zoomTo(mMap.cameraPosition.zoom + 0.5f)
        mMap.moveCamera(cameraUpdateZoom)
    }
}
