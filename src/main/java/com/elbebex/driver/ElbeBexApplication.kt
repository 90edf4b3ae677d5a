/*
 * Holds the single application object that the rest of the app reaches through the companion's
 * `instance`, and applies the saved locale when the base context is attached and again on each
 * configuration change. `onCreate` sets `instance`, builds one lenient, null-serialising,
 * pretty-printing Gson and takes the default EventBus. The API service, Firebase database and
 * storage handles, loading dialog and session are each built on first read and cached for reuse.
 * The user's location is kept as JSON in preferences, so it lasts across restarts.
 */
package com.elbebex.driver

import android.app.Application
import android.content.Context
import android.content.res.Configuration

import androidx.multidex.MultiDex

import com.elbebex.driver.responsemodel.UserLocation
import com.elbebex.driver.retrofit.APIService
import com.elbebex.driver.retrofit.Session
import com.elbebex.driver.utils.ContextWrapper
import com.elbebex.driver.utils.Loading
import com.elbebex.driver.utils.Utils
import com.google.firebase.FirebaseApp
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import org.greenrobot.eventbus.EventBus

class ElbeBexApplication : Application() {

    companion object {
        /**
         * Assigned only in `onCreate`, so reading it before then throws
         * `UninitializedPropertyAccessException`.
         */
        lateinit var instance: ElbeBexApplication
            @JvmName("instance") get

        fun getInstance() = instance
    }

    override fun attachBaseContext(base: Context) {
        // The locale is applied before `super` so that the base context the app keeps already
        // carries it.
        val context = ContextWrapper.setLocale(base)
        super.attachBaseContext(context)
    }

    lateinit var gson: Gson
    lateinit var eventBus: EventBus
    lateinit var apiService: APIService
    private var sessionHolder: Session? = null
    private var loadDialog: Loading? = null

    private var database: FirebaseDatabase? = null
    private var storage: FirebaseStorage? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ContextWrapper.setLocale(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first because `setLocale` and the lazy getters below all read `instance`.
        instance = this
        ContextWrapper.setLocale(instance)
        MultiDex.install(this)

        // `serializeNulls` writes null fields as JSON `null`, and `setLenient` lets malformed
        // input such as unquoted names still parse.
        gson = GsonBuilder()
            .serializeNulls()
            .setPrettyPrinting()
            .setLenient()
            .create()

        eventBus = EventBus.getDefault()

        FirebaseApp.initializeApp(this)
    }

    val api: APIService
        get() {
            // Built on first read and then reused; it needs `gson`, so it must not be read before
            // `onCreate` has run.
            if (!::apiService.isInitialized) {
                apiService = APIService(gson)
            }
            return apiService
        }

    fun getFirebaseDatabase() = firebaseDatabase

    val firebaseDatabase : FirebaseDatabase
        @JvmName("firebaseDatabase") get() {
            // The handle is fetched only on first use, which comes after
            // `FirebaseApp.initializeApp` in `onCreate`, and is then reused.
            if (database == null) {
                database = FirebaseDatabase.getInstance()
            }
            return database!!
        }

    val firebaseStorage : FirebaseStorage
        get() {
            if (storage == null) {
                storage = FirebaseStorage.getInstance()
            }
            return storage!!
        }

    fun getLoader() = loader

    val loader: Loading
        @JvmName("loader") get() {
            // One `Loading` is shared by every caller of `loader`.
            if (loadDialog == null) {
                loadDialog = Loading()
            }
            return loadDialog!!
        }

    val session: Session
        get() {
            if (sessionHolder == null) {
                sessionHolder = object : Session {
                    // A stored driver id other than -1 means a driver is logged in
                    override fun isLoggedIn(): Boolean {
                        return Utils.getPreferencesInt(instance, "driver_id") != -1L
                    }
                }
            }
            return sessionHolder!!
        }

    fun getUserLocation() = userLocation

    fun setUserLocation(location: UserLocation) {
        userLocation = location
    }

    var userLocation: UserLocation
        @JvmName("userLocation") get() {
            // Each read parses the stored string again, so a value saved through the setter shows
            // up on the very next read.
            val locationPref = Utils.getPreferencesString(instance, "user_latlongs")
            // Before any fix is saved there is nothing to parse; UserLocation's defaults stand in.
            return gson().fromJson(locationPref, UserLocation::class.java) ?: UserLocation()
        }
        @JvmName("userLocation") set(userLocation) {
            // The whole object is written as JSON under the same key, replacing any earlier value.
            Utils.savePreferencesString(instance, "user_latlongs", gson().toJson(userLocation))
        }
}
