/*
 * Requests location permission on creation, then delivers a single device location to a listener.
 * onCreate builds the fused client and runs the PermissionUtil checks, which also ask for
 * background location on Android Q and later. A grant leads to a high-accuracy request and a
 * location-settings check; a failed check shows the system dialog, whose answer returns through
 * onActivityResult. Once settings pass, the cached last location is used if present, else live
 * updates start on a background thread. Each fix goes through onLocationFound, which notifies
 * userLocatioFetch and unsubscribes; zoomRoute is a separate map-framing helper.
 */
package com.elbebex.driver.base

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.core.content.ContextCompat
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
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

abstract class LocationBaseActivity : BaseActivity() {

    /**
     * Assigned in onCreate before the permission flow starts; staerLocationRequestUpdates
     * dereferences it with !!.
     */
    var mFusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Built in onLocationPermissionGranted and reused both for the settings check and for
     * requestLocationUpdates.
     */
    private var mLocationRequest: LocationRequest? = null
    /**
     * Request code for the enable-location dialog; onActivityResult matches it to resume fetching.
     */
    val GPS_ENABLE_CODE = 222
    /**
     * Receives every fix from onLocationFound; when null, a fix is only logged and still ends the
     * updates.
     */
    internal var userLocatioFetch: UserLocation? = null

    /**
     * Runs on the HandlerThread looper given to requestLocationUpdates, so fixes are posted to the
     * UI thread.
     */
    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            super.onLocationResult(locationResult)
            locationResult?.let {
                // Each fix in a batch is posted separately, so a batch of three gives three
                // onLocationFound calls, even though the first one removes the subscription.
                for (location in it.locations.orEmpty()) {
                    location?.let {
                        runOnUiThread {
                            onLocationFound(it)
                        }
                    }
                }

            }
        }
    }


    /**
     * A BitmapDrawable's own bitmap is returned unscaled; any other drawable is drawn at half its
     * intrinsic size and then scaled to 10x10 px, e.g. 100x60 is drawn on 50x30, then becomes
     * 10x10.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {

        if (drawable is BitmapDrawable) {
            if (drawable.bitmap != null) {
                return drawable.bitmap
            }
        }

        // Drawables with no intrinsic size, such as a ColorDrawable reporting -1, get a 1x1
        // canvas.
        val bitmap: Bitmap = if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            Bitmap.createBitmap(
                1,
                1,
                Bitmap.Config.ARGB_8888
            ) // Single color bitmap will be created of 1x1 pixel
        } else {
            Bitmap.createBitmap(
                drawable.intrinsicWidth / 2,
                drawable.intrinsicHeight / 2,
                Bitmap.Config.ARGB_8888
            )
        }

        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        // Passing false skips bilinear filtering, so scaling uses nearest-neighbour sampling.
        return Bitmap.createScaledBitmap(bitmap, 10, 10, false)
    }

    /**
     * Called both for the cached last location and for live updates; removing the callback makes
     * the request one-shot.
     */
    internal fun onLocationFound(location: Location) {
        Log.e("first location found", location.latitude.toString() + "," + location.longitude.toString())
        userLocatioFetch?.onUserLocationFetched(location)
        mFusedLocationClient?.removeLocationUpdates(mLocationCallback)

    }

    interface UserLocation {
        fun onUserLocationFetched(userLocation: Location)
    }

    /**
     * Reached only after the PermissionUtil checks allow it.
     */
    private fun onLocationPermissionGranted() {


        mLocationRequest = LocationRequest()
        // Updates every 5000 ms, but no faster than every 3000 ms when fixes arrive sooner.
        mLocationRequest?.interval = 5000 // five second interval
        mLocationRequest?.fastestInterval = 3000
        mLocationRequest?.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // If fine location is not granted, it returns quietly and no request is ever made.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }


        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(mLocationRequest!!)

        // Shows the settings dialog without a "never" option.
        builder.setAlwaysShow(true)

        val locationSettingsRequest = builder.build()
        val result = LocationServices.getSettingsClient(this).checkLocationSettings(locationSettingsRequest)
        result!!.addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {
            override fun onSuccess(response: LocationSettingsResponse) {
                Log.e("", "addOnSuccessListener")
                staerLocationRequestUpdates()
            }

        })
        // The listener is tied to this activity; failures that are not resolvable are only logged
        // and leave no location request.
        result.addOnFailureListener(this,
            object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    Log.e("", "result_addOnFailureListener")
                    if (e is ResolvableApiException) {
                        try {
                            // The user's choice in the system dialog arrives in onActivityResult
                            // with GPS_ENABLE_CODE.
                            e.startResolutionForResult(
                                this@LocationBaseActivity,
                                GPS_ENABLE_CODE
                            )
                        } catch (sendEx: IntentSender.SendIntentException) {
                            // Ignore the error.
                        }
                    }
                }

            })
    }

    /**
     * Reached from a successful settings check or from onActivityResult after the user enables
     * location.
     */
    private fun staerLocationRequestUpdates() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }


        mFusedLocationClient!!.lastLocation
            .addOnSuccessListener(this, OnSuccessListener<Location> { location ->
                if (location != null) {
                    onLocationFound(location)
                } else {
                    // A new thread is started on each call that finds no cached location; its
                    // looper runs mLocationCallback off the main thread.
                    val handlerThread = HandlerThread("location handlerthread")
                    handlerThread.start()
                    mFusedLocationClient?.requestLocationUpdates(
                        mLocationRequest,
                        mLocationCallback, handlerThread.looper
                    )

                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an accepted dialog resumes fetching; a cancelled one leaves no request running.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GPS_ENABLE_CODE) {
                // Handler() binds to the main looper here and retries after 2000 ms.
                Handler().postDelayed({
                    staerLocationRequestUpdates()
                }, 2000)
            }
        }
    }

    /**
     * Foreground permission is checked first, then background permission on Q and later; any
     * denial finishes through viewActivity.
     */
    private fun startLocationUpdates() {
        PermissionUtil.CheckPermissions.checkLocation(this,
            object : PermissionUtil.ReqPermissionCallback {
                override fun onResult(allow: Boolean) {
                    if (allow) {
                        // Android Q (API 29) split background location into its own permission, so
                        // the second check runs only there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            PermissionUtil.CheckPermissions.checkLocationInBackground(
                                this@LocationBaseActivity,
                                object : PermissionUtil.ReqPermissionCallback {
                                    override fun onResult(allow: Boolean) {
                                        if (allow) {
                                            onLocationPermissionGranted()
                                        } else {
                                            viewActivity?.finish()
                                        }

                                    }
                                })
                        } else {
                            onLocationPermissionGranted()
                        }

                    } else {
                        viewActivity?.finish()
                    }
                }
            })
    }

    /**
     * The client is created before the permission flow because its callbacks use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        startLocationUpdates()

    }

    /**
     * Frames both points using the full screen size as the map size, with padding equal to 30% of
     * the width, e.g. 324 px on a 1080 px screen; a null map does nothing.
     */
    internal fun zoomRoute(googleMap: GoogleMap?, source: LatLng, dest: LatLng) {
        val builder = LatLngBounds.Builder()
        builder.include(source)
        builder.include(dest)
        val bounds = builder.build()

        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels
        val padding = (width * 0.30).toInt() // offset from edges of the map 30%
        googleMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding))
    }
}
