/*
 * Shared base for the app's activities. From onCreate it watches connectivity, showing a
 * non-cancellable dialog while offline and dismissing it on reconnect, at which point an optional
 * InternetListner is told. It draws a source and destination marker pair on a map and fits the
 * camera to them. It also sets up toolbars, fade transitions and a wrapped base context, and
 * passes activity and permission results on to ImagePickHelper and PermissionUtil. mHandler is
 * assigned in onCreate, so drawSourceDestMarker needs onCreate to have run first.
 */
package com.elbebex.driver.base

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.transition.Fade
import android.transition.TransitionInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.elbebex.driver.R
import com.elbebex.driver.retrofit.APIService
import com.elbebex.driver.utils.ContextWrapper
import com.elbebex.driver.utils.EncryptionUtils
import com.elbebex.driver.utils.ImagePickHelper
import com.elbebex.driver.utils.PermissionUtil
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.appbar.AppBarLayout
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.Executors
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

abstract class BaseActivity : AppCompatActivity(), BaseView {


    /**
     * Set by BaseFragment.onAttach when this activity implements
     * BaseFragment.BnvVisibilityListener; otherwise it stays null.
     */
    var bnvVisibilityListener: BaseFragment.BnvVisibilityListener? = null

    /**
     * Optional: the connectivity handler checks isInitialized before calling it, so a subclass may
     * leave it unset.
     */
    internal lateinit var internetListner: InternetListner

    /**
     * One thread more than the processor count; with 8 cores the pool has 9 threads.
     */
    var threadCt = Runtime.getRuntime().availableProcessors() + 1
    var executor = Executors.newFixedThreadPool(threadCt)

    /**
     * Rx scheduler that runs work on executor. onDestroy shuts that pool down, so no new work
     * should be scheduled on it after that point.
     */
    internal var scheduler: Scheduler = Schedulers.from(executor)
    /**
     * Built on the first offline signal and reused for every later one.
     */
    private var noInternetDialog: AlertDialog? = null
    private var internetObserver: Disposable? = null
    /**
     * Main-thread handler assigned in onCreate, so drawSourceDestMarker can change the map on the
     * UI thread.
     */
    internal lateinit var mHandler: Handler


    /**
     * Takes longitude before latitude but writes them into the daddr query as latitude,longitude,
     * then hands the URI to whatever app handles ACTION_VIEW.
     */
    internal fun gotoMapDirection(lng: Double, lat: Double) {
        val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr=$lat,$lng"))
        startActivity(intent)
    }

    /**
     * Fits the camera to every point in the list, using the full screen width and height as the
     * map size. A null map, or a null or empty list, returns without moving the camera.
     */
    fun zoomRoute(googleMap: GoogleMap?, lstLatLngRoute: List<LatLng>?, ignoreHeight: Int = 250) {

        // LatLngBounds.Builder.build throws when no point has been included, so the empty check
        // must come first.
        if (googleMap == null || lstLatLngRoute == null || lstLatLngRoute.isEmpty()) return

        val boundsBuilder = LatLngBounds.Builder()
        for (latLngPoint in lstLatLngRoute)
            boundsBuilder.include(latLngPoint)

        val latLngBounds = boundsBuilder.build()
        // On a screen 1080 px wide the padding comes to 216 px.
        val width = resources.displayMetrics.widthPixels

        // Padding is 20% of the screen width
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, width,
                resources.displayMetrics.heightPixels, (width * 0.2).toInt()))
    }


    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
            IllegalBlockSizeException::class, NoSuchPaddingException::class)
    /**
     * Observable.just takes an already computed value, so decryption runs when this method is
     * called and not on subscription. Crypto exceptions are therefore thrown by this call itself,
     * not sent down the stream.
     */
    internal fun decryptResponse(response: BaseResponse<String>): Observable<String> {
        return Observable.just(EncryptionUtils.decrypt_data(response.message))
    }

    /**
     * Markers from the last drawSourceDestMarker call; the list is cleared and refilled each time,
     * so it holds at most two.
     */
    internal var previousMarker: ArrayList<Marker> = ArrayList()
    /**
     * The work is posted to mHandler, so the markers appear after this method returns, not during
     * it.
     */
    internal fun drawSourceDestMarker(googleMap: GoogleMap, source: LatLng, destination: LatLng, zoomToRoute: Boolean = true) {
        mHandler.post {
            val lstLatLngRoute = ArrayList<LatLng>()
            lstLatLngRoute.add(source)
            lstLatLngRoute.add(destination)
            // Removes the previous pair first, so repeated calls replace the markers instead of
            // stacking them.
            for (previousMarkerS in previousMarker) {
                previousMarkerS.remove()
            }
            previousMarker.clear()


            var marker: Marker?
            var options = MarkerOptions()
            options.position(lstLatLngRoute[0])
            options.flat(true)
            options.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("store_png")))
            // The source marker uses the store_png drawable; the destination below uses home_png.
            previousMarker.add(googleMap.addMarker(options))

            options = MarkerOptions()
            options.position(lstLatLngRoute[1])
            options.flat(true)
            options.icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("home_png")))
            marker = googleMap.addMarker(options)
            previousMarker.add(marker)

            // With just the two points, the camera frames both markers.
            if (zoomToRoute) {
                zoomRoute(googleMap, lstLatLngRoute)
            }
        }
    }

    /**
     * Looks up the drawable by its name at runtime and scales it to 90×90 px without bitmap
     * filtering.
     */
    private fun resizeMapIcons(iconName: String): Bitmap {
        val imageBitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier(iconName, "drawable", packageName))
        return Bitmap.createScaledBitmap(imageBitmap, 90, 90, false)
    }


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupWindowAnimations()
        // Subscribes before mHandler is set; the subscription delivers results on the main thread
        // and does not use mHandler.
        setupInternetObserver()
        mHandler = Handler()

    }

    /** The internet observer and the pool started in onCreate end with the activity. */
    override fun onDestroy() {
        internetObserver?.dispose()
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * Each result is offered to both helpers after the framework has handled it.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ImagePickHelper.onActivityResult(this, requestCode, resultCode, data)
        PermissionUtil.onActivityResult(this, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionUtil.onRequestPermissionResult(this, requestCode, permissions, grantResults)
    }

    /**
     * Each network change triggers a real reachability check against APIService.internetCheck. The
     * checks run on a new thread and their results arrive on the main thread.
     */
    private fun setupInternetObserver() {
        internetObserver = ReactiveNetwork
                .observeNetworkConnectivity(applicationContext)
                .flatMapSingle { ReactiveNetwork.checkInternetConnectivity(APIService.internetCheck) }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ isConnected: Boolean ->
                    if (isConnected) {
                        // onConnected fires only when the dialog exists and is showing, so a
                        // connected result at startup, before any outage, does not call it.
                        if (noInternetDialog != null && !this@BaseActivity.isFinishing && noInternetDialog!!.isShowing) {
                            noInternetDialog!!.dismiss()
                            if (this::internetListner.isInitialized)
                                internetListner.onConnected()
                        }
                    } else {
                        // Skipped while finishing, so no dialog is shown on a closing window.
                        if (!this@BaseActivity.isFinishing) {
                            if (noInternetDialog == null) {
                                // Non-cancellable, so the user cannot dismiss it; only a connected
                                // result closes it.
                                noInternetDialog = AlertDialog.Builder(this)
                                        .setMessage(getString(R.string.no_internet_connection))
                                        .setTitle(getString(R.string.no_internet_title))
                                        .setCancelable(false)
                                        .create()
                                noInternetDialog?.show()
                            } else {
                                noInternetDialog?.show()
                            }
                        }
                    }
                }, { it.printStackTrace() })
    }


    /**
     * With overlap disabled, the fade-in waits for the previous window's fade-out to finish.
     */
    private fun setupWindowAnimations() {
        window.allowEnterTransitionOverlap = false
        window.allowReturnTransitionOverlap = false
        val fade = TransitionInflater.from(this).inflateTransition(R.transition.fade) as Fade
        window.enterTransition = fade
        window.exitTransition = fade
    }

    /**
     * Needs a view with id toolbar in the layout. A color of -1 keeps the theme background, and
     * because -1 is also opaque white as an int, white cannot be passed here.
     */
    fun initializeToolbar(title: String, enableBackButton: Boolean, color: Int = -1) {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enableBackButton)
            actionBar.title = title
            if (color != -1) {
                actionBar.setBackgroundDrawable(ColorDrawable(color))
            }
            // The navigation arrow calls onBackPressed, so it acts like the system back key.
            toolbar.setNavigationOnClickListener { onBackPressed() }
        }
    }

    /**
     * Variant for layouts that also have appBar. It brings that bar above any overlapping siblings
     * and leaves the title empty.
     */
    fun initializeToolbar(enableBackButton: Boolean) {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        val app_Bar = findViewById<View>(R.id.appBar) as AppBarLayout
        app_Bar.bringToFront()
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enableBackButton)
            actionBar.title = ""
            toolbar.setNavigationOnClickListener { onBackPressed() }
        }


    }

    /**
     * Told when internet returns after the offline dialog has been shown.
     */
    interface InternetListner {
        fun onConnected()
    }

    /**
     * Wraps the base context through ContextWrapper.setLocale before the framework attaches it, so
     * all the activity's resource lookups go through the wrapped context.
     */
    public override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapper.setLocale(newBase))
    }


}
