/*
 * Acts as the gate screen. On each resume, and when the base class reports connectivity through
 * onConnected, it posts the app version, platform and product to the version-check endpoint and
 * routes on the JSON reply. A supported version leads to checkLogin: logged-in drivers go to
 * MainActivity, and others go to login or the language picker depending on a saved flag. An
 * unsupported version shows a blocking update dialog, which is kept in a field so onStop can
 * dismiss it.
 */
package com.elbebex.driver.ui.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.base.BaseActivity
import com.elbebex.driver.requestmodel.CheckversionRequest
import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.retrofit.RestApiImpl
import com.elbebex.driver.utils.ConnectivityReviever
import com.elbebex.driver.utils.UtilSnackbar
import com.elbebex.driver.utils.Utils
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import org.json.JSONObject

class SplashActivity : BaseActivity(), BaseActivity.InternetListner {

    /**
     * This stays null until updateApp first runs, and it is kept so onStop can close the dialog.
     */
    private var versionUpdateAlert: AlertDialog? = null
    /**
     * Assigned in onCreate, before onResume first calls checkVersion.
     */
    lateinit var repository: ApiRepository

    override fun showProgress() {
    }

    override fun hideProgress() {
    }

    override fun showError(message: String) {
        UtilSnackbar.showError(getViewActivity()?.findViewById(android.R.id.content), message)
    }

    override fun getViewActivity(): AppCompatActivity? {
        return this@SplashActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Registers for the base class's connectivity callback, which arrives as onConnected.
        internetListner = this@SplashActivity
        supportActionBar?.hide()
        repository = RestApiImpl(this)

    }

    /**
     * checkVersion does nothing while offline, so this retries the check once the network returns.
     */
    override fun onConnected() {
        checkVersion()
    }

    override fun onResume() {
        super.onResume()
        checkVersion()
    }

    override fun onStop() {
        // Closes the update dialog when the activity is no longer visible instead of leaving its
        // window attached.
        if (versionUpdateAlert != null && versionUpdateAlert!!.isShowing) {
            versionUpdateAlert!!.dismiss()
        }
        super.onStop()
    }

    private fun checkVersion() {
        // When offline, no request is sent and no error is shown; the check waits for onConnected
        // or the next resume.
        if (ConnectivityReviever.isNetworkConnected(getViewActivity()!!)) {
            val request = CheckversionRequest()
            // The server decides from this hard-coded version string whether the build is still
            // accepted.
            request.version = "3.0.9"
            request.platform = "android"
            request.product = "driver"

            repository.checkVersion(request,
                { data: String ->
                    val responseRoot = JSONObject(data)
                    // Example: output_code 1 with body.status 200 goes to checkLogin; output_code
                    // 1 with status 426 goes to updateApp; any other output_code shows
                    // displayMessage as a snackbar.
                    if (responseRoot.getInt("output_code") == 1) {
                        val body = responseRoot.getJSONObject("body")
                        if (body.getInt("status") == 200) {
                            checkLogin()
                        } else {
                            updateApp()
                        }
                    } else {
                        showError(responseRoot.getString("displayMessage"))
                    }
                },
                { error: Throwable? ->
                    val message = error!!.message
                    // A failure without a message is dropped silently.
                    if (message != null) {
                        showError(message)
                    }
                })
        }
    }

    private fun checkLogin() {
        val activity: AppCompatActivity? = getViewActivity()
        if (activity != null) {
            if (ElbeBexApplication.instance.session.isLoggedIn()) {
                // The token is saved only when the asynchronous fetch succeeds; the navigation
                // below does not wait for it.
                FirebaseInstanceId.getInstance().instanceId
                    .addOnSuccessListener(OnSuccessListener { instanceIdResult ->
                        val newToken = instanceIdResult.token
                        Utils.savePreferencesString(activity, "PREF_FCM_TOKEN", newToken)
                    })
                startActivity(Intent(getViewActivity(), MainActivity::class.java))
                finish()
            } else {
                // StartUpActivity sets this flag on its first-run path, so a fresh install sees
                // the language picker before login.
                if (Utils.getPreferencesBoolean(activity, "is_language_selected")) {
                    startActivity(Intent(getViewActivity(), LoginActivity::class.java))
                    finish()
                } else {
                    startActivity(Intent(getViewActivity(), StartUpActivity::class.java))
                    finish()
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled and has a single Update button, so an outdated build cannot
     * go past this screen.
     */
    private fun updateApp() {
        val activity = getViewActivity()
        if (activity != null) {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(getString(R.string.please_update_your_app))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.update)
                ) { dialog, id ->
                    dialog.dismiss()
                    try {
                        // Tries the store app's market URI first; if no activity handles it,
                        // ActivityNotFoundException triggers the web page fallback.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elbebex.driver")))
                    } catch (anfe: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.elbebex.driver")))
                    }
                }
            // Kept in the field so onStop can dismiss it; the next resume rechecks and shows it
            // again if needed.
            versionUpdateAlert = builder.create()
            versionUpdateAlert?.show()
        }
    }
}
