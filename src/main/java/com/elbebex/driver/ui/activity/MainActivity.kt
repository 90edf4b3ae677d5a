/*
 * Runs the driver's main screen. On creation it registers itself as the location receiver,
 * inflates its layout and sends the stored FCM token to the server. The navigation graph and the
 * bottom bar are wired only after the first location fix arrives. While resumed, it reads the
 * driver's record in the Firebase database once, and if the stored session token no longer matches
 * the local one, it shows a blocking dialog that wipes local state and restarts at login.
 * Fragments show or hide the bottom bar through the visibility callbacks.
 */
package com.elbebex.driver.ui.activity

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.apiRequest
import com.elbebex.driver.base.BaseFragment
import com.elbebex.driver.base.BaseResponse
import com.elbebex.driver.base.LocationBaseActivity
import com.elbebex.driver.gson
import com.elbebex.driver.requestmodel.FirebaseUpdateTokenRequest
import com.elbebex.driver.utils.EncryptionUtils
import com.elbebex.driver.utils.Utils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class MainActivity : LocationBaseActivity(), BaseFragment.BnvVisibilityListener, LocationBaseActivity.UserLocation {

    // Logs the driver out when the session token stored in Firebase is missing or differs from the local one
    private val sessionEventListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            try {
                // The nullable cast turns a missing child into null. A value that is not a String
                // throws ClassCastException, which the catch below swallows.
                val token = dataSnapshot.child("user_token").value as String?
                if (token.isNullOrEmpty() || token != Utils.getPreferencesString(this@MainActivity, "user_token")) {
                    val builder = AlertDialog.Builder(this@MainActivity)
                    // The dialog cannot be cancelled, so the only way out is the OK button, which
                    // logs the driver out.
                    builder.setMessage(getString(R.string.loggedout))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok)) { dialog, id ->
                            val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            mNotificationManager.cancelAll()
                            Utils.stopService(this@MainActivity)
                            Utils.clearPreferences(this@MainActivity)
                            // Notifications, the service and the preferences are cleared first;
                            // finishAffinity then closes every activity in the task before
                            // LoginActivity starts on a clean stack.
                            finishAffinity()
                            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                        }
                    val alert: AlertDialog = builder.create()
                    alert.show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Read failures are ignored, so a cancelled read never logs the driver out.
        override fun onCancelled(databaseError: DatabaseError) {
        }
    }

    /**
     * This screen shows no progress indicator or error UI; these callbacks are no-ops.
     */
    override fun showProgress() {
    }

    override fun hideProgress() {
    }

    override fun showError(message: String) {
    }

    override fun getViewActivity(): AppCompatActivity {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must be set before location arrives so onUserLocationFetched is called; that
        // callback clears it again.
        userLocatioFetch = this
        setContentView(R.layout.activity_main)

        // sendRegistrationTokenToServer skips the request when this preference yields null.
        sendRegistrationTokenToServer(Utils.getPreferencesString(this@MainActivity, "PREF_FCM_TOKEN"))
    }

    /**
     * The request body pairs the FCM token with the driver id, which is stored as an int
     * preference and sent as a string.
     */
    private fun provideRequest(FcmToken: String): FirebaseUpdateTokenRequest {
        val request = FirebaseUpdateTokenRequest()
        request.device_token = FcmToken
        request.driverId = Utils.getPreferencesInt(getViewActivity(), "driver_id").toString()
        return request
    }

    private fun sendRegistrationTokenToServer(token: String?) {
        if (token != null) {
            // The request is serialized with gson and encrypted before sending, and it runs on the
            // io scheduler. firstOrError takes one response; an empty stream reaches the error
            // consumer. Either outcome is only logged, with no retry.
            apiRequest(this).api.sendFcmToken(EncryptionUtils.encrypt_data(gson(this).toJson(provideRequest(token))))
                .subscribeOn(Schedulers.io())
                .firstOrError()
                .subscribe(
                    Consumer<BaseResponse<String>> { stringBaseResponse ->
                        Log.e("Token sent to server:", stringBaseResponse.message)
                    },
                    Consumer<Throwable> { throwable ->
                        Log.e("Error sending token:", throwable.message)
                    }
                )
        }
    }

    /**
     * The record is read once per resume, not watched continuously, so a session change is noticed
     * only on the next resume.
     */
    private fun addSessionEventListener() {
        ElbeBexApplication.instance.firebaseDatabase.reference.child("drivers").child(Utils.getPreferencesInt(this, "driver_id").toString())
            .addListenerForSingleValueEvent(sessionEventListener)
    }

    /**
     * This is called from onPause and mirrors the registration made in onResume on the same
     * drivers/<driver_id> path.
     */
    private fun removeSessionEventListener() {
        ElbeBexApplication.instance.firebaseDatabase.reference.child("drivers").child(Utils.getPreferencesInt(this, "driver_id").toString())
            .removeEventListener(sessionEventListener)
    }

    override fun onPause() {
        removeSessionEventListener()
        super.onPause()
    }

    /**
     * The inflated nav_graph gets homeFragment as its start destination before it is assigned.
     * Binding the bottom bar to the controller makes taps navigate and keeps the selected tab in
     * step with the destination.
     */
    private fun setNavigationGraph() {
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val inflater = navHostFragment.navController.navInflater
        val navGraph = inflater.inflate(R.navigation.nav_graph)
        navGraph.startDestination = (R.id.homeFragment)
        val navController = navHostFragment.navController
        navController.graph = navGraph
        val navView: BottomNavigationView = findViewById(R.id.bottomNavigationView)
        NavigationUI.setupWithNavController(navView, navController)
    }

    /**
     * Called by fragments through BnvVisibilityListener; GONE also frees the bar's layout space.
     */
    override fun hideBnv() {
        val layout: BottomNavigationView = findViewById(R.id.bottomNavigationView)
        layout.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        addSessionEventListener()
    }

    override fun showBnv() {
        val layout: BottomNavigationView = findViewById(R.id.bottomNavigationView)
        layout.visibility = View.VISIBLE
    }

    /**
     * The coordinates are stored on the application instance before the graph is built, so
     * destinations start only after a location exists. Clearing the receiver keeps a later fix
     * from rebuilding the graph.
     */
    override fun onUserLocationFetched(userLocation: Location) {
        ElbeBexApplication.instance.userLocation =
            com.elbebex.driver.responsemodel.UserLocation(userLocation.latitude, userLocation.longitude)
        userLocatioFetch = null
        setNavigationGraph()
    }
}
