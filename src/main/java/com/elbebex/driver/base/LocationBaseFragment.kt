/*
 * Abstract base fragment that gets the device location from the fused location provider and
 * prepares a Google map. On creation it checks the location permission. If the permission is
 * granted, it builds a high-accuracy request and checks the device location settings. It then
 * either starts updates or opens the system resolution dialog; an OK result from that dialog
 * restarts updates after two seconds. Every fix, whether the last known location or one delivered
 * on a background handler thread, goes through onLocationFound into userLocation and the optional
 * userLocatioFetch listener. The marker and zoom helpers need mMap from onMapReady and mHandler
 * from onCreate.
 */
package com.elbebex.driver.base

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import androidx.core.content.ContextCompat

import com.elbebex.driver.R
import com.elbebex.driver.utils.PermissionUtil
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

/**
 * The class does not request the map itself, so a subclass must pass this fragment as the
 * OnMapReadyCallback when it asks for the map.
 */
abstract class LocationBaseFragment : BaseFragment(), OnMapReadyCallback {
    /**
     * An optional listener: it is lateinit and checked with isInitialized before each call, so
     * subclasses may leave it unset.
     */
    internal lateinit var userLocatioFetch: UserLocation
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Called only from onMapReady, and only after the fine location permission check passes.
     */
    internal lateinit var mapReadyCallback: MapReadyCallback
    /**
     * Created in onCreate with no explicit looper, so it is bound to the main thread's looper.
     * Using it before onCreate has run with an attached activity throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mHandler: Handler
    private var mLocationRequest: LocationRequest? = null
    /**
     * Holds the latest fix. It is cleared to null when the last-known-location lookup returns
     * nothing.
     */
    internal var userLocation: Location? = null
    internal lateinit var mMap: GoogleMap
    internal val listLatLng: ArrayList<LatLng> = ArrayList<LatLng>()
    /**
     * Holds the markers added by drawSourceDestMarker. They are removed at the start of the next
     * call, so at most two stay on the map.
     */
    internal var previousMarker: ArrayList<Marker> = ArrayList<Marker>()
    /**
     * The request code passed to startIntentSenderForResult and matched here in onActivityResult.
     */
    private val GPS_ENABLE_CODE: Int = 222

    fun getUserLocation(): Location? {
        return userLocation
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for this request code restarts updates. A cancelled settings dialog
        // leaves updates off.
        if (resultCode == Activity.RESULT_OK && requestCode == GPS_ENABLE_CODE) {
            Handler().postDelayed(
                {
                    staerLocationRequestUpdates()
                },
                2000
            )
        }
    }

    internal fun gotoMapDirection(
        lng: Double,
        lat: Double
    ) {
        // The URL puts lat before lng, while the parameters arrive as lng then lat, so callers
        // must keep that order.
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr=" + lat + "," + lng)
            )
        )
    }

    /**
     * Returns the drawable's own bitmap when it has one. Otherwise it renders the drawable at half
     * its intrinsic size and scales the result to 10x10. Example: a 48x48 drawable is drawn on a
     * 24x24 canvas and returned as 10x10.
     */
    private fun drawableToBitmap(drawable: Drawable?): Bitmap {
        if (drawable is BitmapDrawable) {
            if (drawable.bitmap != null) {
                return drawable.bitmap
            }
        }

        var bitmap: Bitmap? = null

        // A null drawable throws. A drawable with no intrinsic size gets a 1x1 canvas instead.
        if (drawable == null) {
            throw NullPointerException()
        } else if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            bitmap = Bitmap.createBitmap(
                1,
                1,
                Bitmap.Config.ARGB_8888
            ) // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth / 2,
                drawable.intrinsicHeight / 2,
                Bitmap.Config.ARGB_8888
            )
        }

        val canvas = Canvas(bitmap!!)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return Bitmap.createScaledBitmap(
            bitmap,
            10,
            10,
            false
        )
    }


    /**
     * If the fragment has no activity yet, nothing here runs, and mHandler stays uninitialised.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(it)
            mHandler = Handler()
            // The permission flow starts before the map is ready, so later steps guard every use
            // of mMap.
            startLocationUpdates()
        }
    }

    /** The updates started in onCreate end with the fragment. */
    override fun onDestroy() {
        mFusedLocationClient?.removeLocationUpdates(mLocationCallback)
        super.onDestroy()
    }

    /**
     * Runs on the HandlerThread looper passed in staerLocationRequestUpdates, so each fix is
     * posted to the UI thread. In a batch of several locations, each is delivered in order and the
     * last one remains in userLocation.
     */
    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            super.onLocationResult(locationResult)
            locationResult?.let { lr ->
                lr.locations?.let { list ->
                    for (location in list) {
                        location?.let { fix ->
                            activity?.runOnUiThread {
                                onLocationFound(fix)
                            }
                        }
                    }
                }
            }
        }
    }

    interface UserLocation {
        fun onUserLocationFetched(userLocation: Location)
    }

    interface MapReadyCallback {
        fun onMapReady()
    }


    /**
     * Does nothing when the fragment is detached. Without the fine location permission, the night
     * style is still applied, but none of the map settings are set and mapReadyCallback is not
     * called.
     */
    override fun onMapReady(googleMap: GoogleMap) {

        activity?.let { activity ->
            googleMap.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(
                    activity,
                    R.raw.mapstyle_night
                )
            )
            mMap = googleMap
            val fine_location = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            );
            if (fine_location == PackageManager.PERMISSION_GRANTED) {
                mMap.setMaxZoomPreference(20F)
                mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                mMap.isTrafficEnabled = true
                mMap.isIndoorEnabled = false
                mMap.isBuildingsEnabled = true
                mMap.isMyLocationEnabled = true
                mMap.uiSettings.isMyLocationButtonEnabled = true
                if (this::mapReadyCallback.isInitialized) {
                    mapReadyCallback.onMapReady()
                }
            }
        }
    }

    //check permission
    internal fun startLocationUpdates() {
        // A granted permission leads to the settings check. A denial calls finish on viewActivity.
        activity?.let {
            PermissionUtil.CheckPermissions.checkLocation(
                it,
                object : PermissionUtil.ReqPermissionCallback {
                    override fun onResult(granted: Boolean) {
                        if (granted) {
                            onLocationPermissionGranted()
                        } else {
                            viewActivity?.finish()
                        }
                    }
                })
        }
    }

    @SuppressLint("MissingPermission")
    private fun onLocationPermissionGranted() {

        // Asks for a fix about every 5 s and accepts fixes as often as every 3 s when they are
        // available sooner.
        this.mLocationRequest = LocationRequest()
        this.mLocationRequest?.interval = 5000L
        this.mLocationRequest?.fastestInterval = 3000
        this.mLocationRequest?.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        activity?.let { activity ->
            val mFineLocationPermission = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }

        // setAlwaysShow(true) asks the settings check to always show the resolution dialog when
        // the settings need changing.
        val builder =
            LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest!!).setAlwaysShow(
                true
            )

        val task =
            LocationServices.getSettingsClient(requireActivity()).checkLocationSettings(builder.build())

        // The settings already satisfy the request, so updates start at once without a dialog.
        task.addOnSuccessListener(OnSuccessListener<LocationSettingsResponse> { locationSettingsResponse ->
            Log.e("", "addOnSuccessListener")
            staerLocationRequestUpdates()
        })

        task.addOnFailureListener(requireActivity(), OnFailureListener { e ->
            Log.e("", "result_addOnFailureListener")
            // Only resolvable failures are handled. Any other failure ends the flow without
            // starting updates. Using the fragment's startIntentSenderForResult sends the result
            // to this fragment's onActivityResult.
            if (e is ResolvableApiException) {
                try {
                    startIntentSenderForResult(
                        e.resolution.intentSender,
                        GPS_ENABLE_CODE,
                        null,
                        0,
                        0,
                        0,
                        null
                    )
                } catch (sendEx: IntentSender.SendIntentException) {
                }
            }
        })
    }

    @SuppressLint("MissingPermission")
    private fun staerLocationRequestUpdates() {

        activity?.let { activity ->
            val mFineLocationPermission = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
        // Each call starts a new thread, and the callback's locations are delivered on its looper.
        val _HandlerThread = HandlerThread("location handlerthread")
        _HandlerThread.start()

        // The settings check can finish before onMapReady, so the isInitialized guard avoids
        // touching an unset mMap.
        if (this::mMap.isInitialized) {
            mMap.isMyLocationEnabled = true
            mMap.uiSettings.isMyLocationButtonEnabled = true
        }
        if (mFusedLocationClient != null)
            mFusedLocationClient!!.requestLocationUpdates(
                mLocationRequest,
                mLocationCallback,
                _HandlerThread.looper
            )

        // The last known location is delivered on the main thread through the activity-scoped
        // listener. This gives an early fix before the first periodic update. A null result clears
        // userLocation.
        activity?.let { act ->
            mFusedLocationClient!!.lastLocation.addOnSuccessListener(act) { location ->
                location?.let {
                    onLocationFound(it)
                } ?: let {
                    userLocation = null
                }
            }
        }
    }

    /**
     * Both the last-known path and the periodic callback end here, and the UI thread runs each
     * call.
     */
    private fun onLocationFound(location: Location) {
        this.userLocation = location
        if (this::userLocatioFetch.isInitialized) {
            userLocatioFetch.onUserLocationFetched(location)
        }
    }

    /**
     * Posted to mHandler, so it runs later on the main thread. It needs mMap from onMapReady. The
     * source gets the circle_black icon and the destination the circle_green icon, and the camera
     * fits both unless zoomToRoute is false.
     */
    internal fun drawSourceDestMarker(
        source: LatLng, destination: LatLng,
        zoomToRoute: Boolean = true
    ) {
        mHandler.post {

            val wayPoint = ArrayList<LatLng>()
            wayPoint.add(source)
            wayPoint.add(destination)

            for (marker: Marker in previousMarker) {
                marker.remove()
            }
            // Clearing the list after removing the markers keeps it in step with what is on the
            // map.
            previousMarker.clear()

            activity?.let {

                val pinpoint =
                    MarkerOptions()
                        .position(wayPoint[0])
                        .flat(true)
                        .icon(
                            BitmapDescriptorFactory.fromBitmap(
                                resizeMapIcons("circle_black")
                            )
                        )
                previousMarker.add(mMap.addMarker(pinpoint))

                val marker = MarkerOptions()
                    .position(
                        wayPoint[1]
                    ).flat(true)
                    .icon(
                        BitmapDescriptorFactory.fromBitmap(
                            resizeMapIcons("circle_green")
                        )
                    )
                val startMarker = mMap.addMarker(marker)
                previousMarker.add(startMarker)

                if (zoomToRoute)
                    zoomRoute(mMap, wayPoint)
            }

        }
    }

    /**
     * Padding is 30% of the screen width on every side. Example: on a 1080 px wide screen, padding
     * is 324 px, leaving 1080 - 648 = 432 px across for the bounds.
     */
    internal fun zoomRoute(source: LatLng, dest: LatLng) {
        val builder = LatLngBounds.Builder()
        builder.include(source)
        builder.include(dest)
        val bounds = builder.build()

        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels
        val padding = (width * 0.30).toInt()

        val cameraUpdate =
            CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding)

        mMap.animateCamera(cameraUpdate)
    }

    internal fun zoomRoute(googleMap: GoogleMap?, lstLatLngRoute: List<LatLng>?, ignoreHeight: Int = 250) {

        // Returns without moving the camera for a null map or a null or empty list. A single point
        // gives bounds of zero size around that point.
        if (googleMap == null || lstLatLngRoute == null || lstLatLngRoute.isEmpty()) return

        val builder = LatLngBounds.Builder()
        for (latLngPoint in lstLatLngRoute) {
            builder.include(latLngPoint)
        }

        val latLngBounds = builder.build()

        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels
        // Uses the same 30% width padding as the two-point overload, so both zoom paths frame a
        // route alike.
        val padding = (width * 0.3).toInt()

        val cu =
            CameraUpdateFactory.newLatLngBounds(latLngBounds, width, height, padding)
        googleMap.animateCamera(cu)


    }

    /**
     * The drawable is found by name at run time. getIdentifier returns 0 for an unknown name, so
     * iconName must match an existing drawable resource. The result is scaled to 40x40 pixels
     * without filtering.
     */
    fun resizeMapIcons(iconName: String): Bitmap {
        val imageBitmap = BitmapFactory.decodeResource(
            resources,
            resources.getIdentifier(iconName, "drawable", activity?.packageName)
        )
        return Bitmap.createScaledBitmap(imageBitmap, 40, 40, false)
    }
}
