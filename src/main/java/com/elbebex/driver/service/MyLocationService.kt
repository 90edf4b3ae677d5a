/*
 * Keeps a driver's position published while the app runs, as a foreground service. onCreate posts
 * the ongoing notification, asks the fused provider for high-accuracy fixes every 18 seconds and
 * starts a 20-second timer that writes the latest fix to the Realtime Database. It also attaches
 * listeners on the driver's new_request and cancel_request nodes, which raise notifications and
 * post sticky bus events. All fixes go through onLocationChanged into the shared userLocation
 * field, which the timer ticks read on the main thread. onDestroy detaches what onCreate attached,
 * using the same callback and listener instances.
 */
package com.elbebex.driver.service

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.requestmodel.UpdateDriverLocationRequest
import com.elbebex.driver.responsemodel.UserLocation
import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.ui.activity.MainActivity
import com.elbebex.driver.utils.BusEvents
import com.elbebex.driver.utils.BusEventsWithData
import com.elbebex.driver.utils.ConnectivityReviever
import com.elbebex.driver.utils.Utils
import com.firebase.geofire.GeoLocation
import com.firebase.geofire.core.GeoHash
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Implements the Play services LocationListener so that onLocationChanged can take fixes from both
 * the update callback and the last-known lookup.
 */
class MyLocationService : Service(), LocationListener {
    /**
     * Every bind returns this one binder, which hands bound clients the running service instance.
     */
    private val binder: IBinder = LocalBinder()
    private lateinit var mFusedLocationClient: FusedLocationProviderClient
    lateinit var repository: ApiRepository
    /**
     * Subscription of the 20-second Firebase timer, disposed in onDestroy.
     */
    var locFirebaseDisposable: Disposable? = null
    var locServerDisposable: Disposable? = null
    /**
     * Latest fix. It stays null until the first fix arrives, and both timers skip their tick while
     * it is null.
     */
    var userLocation: Location? = null
    companion object {
        /**
         * Below API 26 a plain start is enough. From 26 on, startForegroundService requires the
         * service to call startForeground soon after starting, which onCreate does.
         */
        fun startMyLocationService(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                context.startService(Intent(context, MyLocationService::class.java))
            else
                context.startForegroundService(Intent(context, MyLocationService::class.java))
        }

        fun stopMyLocationService(context: Context) {
            context.stopService(Intent(context, MyLocationService::class.java))
        }
    }

    /**
     * Watches drivers/<driver_id>/new_request and only reacts to the value 1.
     */
    private val newOrderEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapShot: DataSnapshot) {
            try {
                val data = dataSnapShot.value
                // The value is parsed through its string form. For example, a stored 1 becomes "1"
                // and then 1, which notifies. A non-numeric value throws here and is caught below.
                if (data != null && data.toString().toInt() == 1) {
                    showNewOrderNotification()

                    // Reset the flag so the same request is not notified again
                    ElbeBexApplication.getInstance().firebaseDatabase.reference.child("drivers")
                            .child(Utils.getPreferencesInt(this@MyLocationService, "driver_id").toString())
                            .child("new_request").setValue( 0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onCancelled(error: DatabaseError) {

        }

    }
    /**
     * Watches drivers/<driver_id>/cancel_request. Unlike the new-order listener, it does not write
     * the flag back, so the node keeps its value.
     */
    private val cancelOrderEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapShot: DataSnapshot) {
            try {
                val data = dataSnapShot.value
                if (data != null && data.toString().toInt() == 1)
                    showCancelOrderNotification()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onCancelled(error: DatabaseError) {

        }

    }
    inner class LocalBinder : Binder() {
        val service: MyLocationService
            get() = this@MyLocationService
    }

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    /**
     * The fused client must exist before staerLocationRequestUpdates and getLastLocation use it.
     * startForeground runs first so that a start through startForegroundService is promoted to the
     * foreground in time.
     */
    override fun onCreate() {
        super.onCreate()
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        startForeground(1, getNotification())
        staerLocationRequestUpdates()

        // Starts regardless of location permission. Without a fix, each tick simply sends nothing.
        updateDriverLocationToFirebaseObserver()
        addNewOrderEventListener()
        addCancelOrderEventListener()

    }

    override fun onDestroy() {
        Log.e("MyLocationService", "service destroyed")
        // Only the Firebase timer subscription is disposed here.
        locFirebaseDisposable?.dispose()
        removeNewOrderEventListener()
        removeCancelOrderEventListener()
        // Removal works only because the same mLocationCallback instance that was registered is
        // passed back.
        stopLocationUpdates()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true)
        super.onDestroy()
    }

    /**
     * Builds the notification for API 26+. The channel is created before the builder because
     * notifications on these versions must name an existing channel. Creating a channel whose id
     * already exists does not add a second one.
     */
    private fun startForegroundAfterOreo(): Notification {
        val notificationChannelId = "example.permanence"
        val notifyIntent = Intent(this, MainActivity::class.java)
        notifyIntent.action = "MyLocationServiceMain"
        notifyIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Request code 0 with no flags, so a later call with the same intent yields the same
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Notification channels only exist on API 26+
                val importance = android.app.NotificationManager.IMPORTANCE_NONE
            val notificationChannel = NotificationChannel(notificationChannelId, "Background Service", importance).apply {
                lightColor = Color.BLUE
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // This id must equal the channel id created above.
        val notificationBuilder = NotificationCompat.Builder(this, notificationChannelId)
        return notificationBuilder
                .setOngoing(true)
                .setContentTitle(resources.getString(R.string.app_name) + " is active")
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.status_bar_logo)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_logo_header))
                .setContentIntent(pendingIntent)
                .build()
    }

    /**
     * Builds the notification for older versions. The ongoing state and the tap target are set on
     * the built Notification rather than through the builder.
     */
    private fun startForegroundBeforeOreo(): Notification{
        val pendingIntent: PendingIntent

        val notifyIntent = Intent(this, MainActivity::class.java)
        notifyIntent.action = "MyLocationServiceMain"
        notifyIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0)
        val notification = NotificationCompat.Builder(this,"")
                .setContentTitle(resources.getString(R.string.app_name) + " is active")
                .setSmallIcon(R.drawable.status_bar_logo)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_logo_header))
                .build()
        // Plain assignment replaces any flags the builder had set.
        notification.flags = Notification.FLAG_ONGOING_EVENT
        notification.contentIntent = pendingIntent
        return notification
    }

    private fun getNotification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return startForegroundAfterOreo()
        }
        return startForegroundBeforeOreo()
    }
    /**
     * The single sink for every fix. It updates the service field and stores a copy in the
     * application object for other screens.
     */
    override fun onLocationChanged(location: Location?) {
        Log.e("location found service", "${location!!.latitude},${location.longitude}")
        userLocation = location
        ElbeBexApplication.getInstance().setUserLocation(UserLocation(location.latitude, location.longitude))

    }
    /**
     * Seeds userLocation with the cached fix so that the timer can send before the first 18-second
     * update. A null cached fix is skipped.
     */
    @SuppressLint("MissingPermission")
    private fun getLastLocation() {
        // The explicit check is what the MissingPermission suppression relies on.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return
        }
        mFusedLocationClient.lastLocation?.addOnSuccessListener { location -> if (location != null) onLocationChanged(location) }
    }
    private fun staerLocationRequestUpdates() {
        // Without fine-location permission it returns silently. No updates are requested and
        // userLocation stays null, so the timers never send.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return
        }
        // Equal interval and fastest interval cap delivery at about one fix every 18 seconds, even
        // if other apps request location more often.
        val request = LocationRequest().apply {
            interval = TimeUnit.SECONDS.toMillis(18)
            fastestInterval = TimeUnit.SECONDS.toMillis(18)
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        // Called from onCreate, so myLooper is the main looper and callbacks arrive on the main
        // thread.
        mFusedLocationClient.requestLocationUpdates(request, mLocationCallback, Looper.myLooper())
        getLastLocation()
    }
    private fun stopLocationUpdates() {
       mFusedLocationClient.removeLocationUpdates(mLocationCallback)
    }
    /**
     * A result can carry a batch of fixes. Each is forwarded in order, so the last one in the
     * batch ends up in userLocation.
     */
    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            super.onLocationResult(locationResult)
            locationResult?.locations?.forEach { location -> if (location != null) onLocationChanged(location) }
        }
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_STICKY makes the system recreate the service after it is killed. That runs
        // onCreate again, which reattaches everything.
        return START_STICKY
    }
    private fun updateDriverLocationToFirebaseObserver() {
        try {
            // timer emits once after 20 seconds and repeat resubscribes, so ticks come at about
            // 20, 40, 60 seconds. onErrorResumeNext ends the stream quietly on an upstream error
            // instead of passing it on.
            locFirebaseDisposable = Observable.timer(20, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.newThread())
                    .repeat()
                    .onErrorResumeNext(Observable.empty<Long>())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        val currentLocation = userLocation
                        if (currentLocation != null && ConnectivityReviever.isNetworkConnected(this)) {
                            var map: HashMap<String, Any> = HashMap()

                            // The g geohash string and the l [lat, lng] list form the GeoFire
                            // record layout that GeoFire location queries read.
                            val geoHash=GeoLocation(currentLocation.latitude, currentLocation.longitude).run {
                                 GeoHash(this)
                            }
                            // The driver id is read on every tick. For driver_id 7, the map gets
                            // the keys for 7/g, 7/l and 7/updated_at.
                            var key = "//drivers/${Utils.getPreferencesInt(this, "driver_id")}"
                            map[key+"/g"] = geoHash.geoHashString
                            map[key+"/l"] = listOf(currentLocation.latitude, currentLocation.longitude)
                            // The server replaces this placeholder with its own clock time when it
                            // applies the write.
                            map[key+"/updated_at"] = ServerValue.TIMESTAMP
                            // updateChildren applies every path in the map as one atomic write.
                            ElbeBexApplication.getInstance().firebaseDatabase.reference.updateChildren(map).addOnCompleteListener(
                                    FirebaseLocationUpdateListener(
                                        currentLocation
                                    )
                                    )
                        }
                    }, FirebaseObserverErrorConsumer)
        }
        catch (e:Exception){
            e.printStackTrace()
        }

    }
    /**
     * Same timer pattern as the Firebase one, with a one-minute period, sending the fix through
     * repository. repository must be assigned before the first tick. The empty callbacks ignore
     * both success and failure.
     */
    private fun updateDriverLocationToServerObserver() {
        try {
            locServerDisposable = Observable.timer(1, TimeUnit.MINUTES)
                    .subscribeOn(Schedulers.newThread())
                    .repeat()
                    .onErrorResumeNext(Observable.empty<Long>())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        val currentLocation = userLocation
                        if (currentLocation!=null&&ConnectivityReviever.isNetworkConnected(this)) {
                            repository.updateDriverLocation(UpdateDriverLocationRequest().apply {
                                driverId = Utils.getPreferencesInt(this@MyLocationService, "driver_id").toString()
                                lat = currentLocation.latitude.toString()
                                lng = currentLocation.longitude.toString()
                            }, {}, {})
                        }
                    }, ServerObserverErrorConsumer)
        }
        catch (e:Exception){
            e.printStackTrace()
        }

    }
    /**
     * The node path uses the driver_id read at attach time.
     */
    private fun addNewOrderEventListener() {
        ElbeBexApplication.getInstance().firebaseDatabase.reference.child("drivers")
                .child(Utils.getPreferencesInt(this, "driver_id").toString())
                .child("new_request").addValueEventListener(newOrderEventListener)
    }

    /**
     * This only detaches the listener if the stored driver_id still equals the value read when it
     * was attached.
     */
    private fun removeNewOrderEventListener() {
        ElbeBexApplication.getInstance().firebaseDatabase.reference.child("drivers")
                .child(Utils.getPreferencesInt(this, "driver_id").toString())
                .child("new_request").removeEventListener(newOrderEventListener)

    }

    private fun addCancelOrderEventListener() {
        ElbeBexApplication.getInstance().firebaseDatabase.reference.child("drivers")
                .child(Utils.getPreferencesInt(this, "driver_id").toString())
                .child("cancel_request").addValueEventListener(cancelOrderEventListener)
    }

    private fun removeCancelOrderEventListener() {
        ElbeBexApplication.getInstance().firebaseDatabase.reference.child("drivers")
                .child(Utils.getPreferencesInt(this, "driver_id").toString())
                .child("cancel_request").removeEventListener(cancelOrderEventListener)

    }

    /**
     * Raises the new-request notification, then posts a sticky NotificationData with status "0".
     * Because it is sticky, subscribers that register later still receive it.
     */
    private fun showNewOrderNotification(){
        val notifyIntent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
        notifyIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val notificationRepository = NotificationManager(this)
        val title = getString(R.string.new_request)
        val description= getString(R.string.you_have_received_new_request)
        notificationRepository.showNewOrderNotification(title,description,notifyIntent)
        val orderEvent = BusEventsWithData.getInstance().NotificationData()
        orderEvent.status ="0"
        ElbeBexApplication.getInstance().eventBus.postSticky(orderEvent)
    }

    /**
     * Reuses the same notification call with the cancel strings, then posts a sticky CancelOrder
     * event.
     */
    private fun showCancelOrderNotification(){
        val notifyIntent = Intent(this, MainActivity::class.java)
        notifyIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val notificationRepository = NotificationManager(this)
        val title = getString(R.string.new_cancel_request)
        val description= getString(R.string.you_have_received_a_cancel_request)
        notificationRepository.showNewOrderNotification(title,description,notifyIntent)
        val orderEvent = BusEvents.CancelOrder()
        ElbeBexApplication.getInstance().eventBus.postSticky(orderEvent)
    }
}
