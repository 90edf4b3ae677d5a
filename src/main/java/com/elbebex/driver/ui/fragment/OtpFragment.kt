/*
 * Runs the screen where a driver types the one-time code sent to the phone number passed in its
 * arguments, with a countdown that reveals a resend link when it ends. The confirm button fills
 * the model's verify request and asks the presenter to verify it, and the results come back
 * through the View callbacks below. On success a chain of worker steps saves the returned profile
 * to preferences, calls goOnline, writes the user token to the Firebase database and refreshes the
 * messaging token. A final UI step clears the task and opens MainActivity. model and presenter are
 * only set in onViewCreated, so no callback may run before it.
 */
package com.elbebex.driver.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.base.BaseFragment
import com.elbebex.driver.mvp.model.OTPFragmentModel
import com.elbebex.driver.mvp.presenter.OTPFragmentPresenter
import com.elbebex.driver.ui.activity.MainActivity
import com.elbebex.driver.utils.ThreadHelper
import com.elbebex.driver.utils.UtilSnackbar
import com.elbebex.driver.utils.Utils
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.iid.FirebaseInstanceId

import com.elbebex.driver.mvp.presenter.OTPFragmentPresenterImpl

class OtpFragment : BaseFragment(), OTPFragmentPresenter.View {

    companion object {
        @JvmStatic
        fun newInstance(phone: String) =
            OtpFragment().apply {
                // The "phone" key must match the key read back in onCreate.
                arguments = Bundle().apply {
                    putString("phone", phone)
                }
            }
    }

    lateinit var model: OTPFragmentModel
    lateinit var presenter: OTPFragmentPresenterImpl

    /**
     * Set by reverseTimer, which onViewCreated first calls, so code that can run earlier checks
     * isInitialized before touching it.
     */
    private lateinit var timer: CountDownTimer
    private var phone: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            phone = it.getString("phone")
        }
    }

    override fun onDestroy() {
        // Without the guard, destroying the fragment before its view was created would throw
        // UninitializedPropertyAccessException.
        if (::timer.isInitialized) timer.cancel()
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_otp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! throws if the fragment is not attached to an activity at this point.
        model = OTPFragmentModel(getViewActivity()!!)
        presenter = OTPFragmentPresenterImpl(this)


        reverseTimer(60)
        requireView().findViewById<Button>(R.id.btnConfirmCode).setOnClickListener {
            // Only an empty field is rejected; any other text, spaces included, is sent as is.
            if (requireView().findViewById<TextInputEditText>(R.id.edtOtp).text.toString().isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.tilOtp).error = getViewActivity()?.getString(R.string.enter_otp)
            } else {
                val request = doRetriveModel().verifyOTPRequest
                request.mobile = phone
                request.otp = requireView().findViewById<TextInputEditText>(R.id.edtOtp).text.toString()
                // The token sent here is whatever was last stored under PREF_FCM_TOKEN; the
                // success chain later overwrites it with a fresh one.
                request.deviceToken = Utils.getPreferencesString(requireActivity(), "PREF_FCM_TOKEN")
                request.deviceType = "android"
                presenter.verifyOtp()
            }
        }

        requireView().findViewById<TextView>(R.id.tvResend).setOnClickListener {
            // Resend uses the separate otpRequest, filled with the same phone from the arguments.
            doRetriveModel().otpRequest.mobile = phone
            presenter.sendOtp()
        }

        requireView().findViewById<TextView>(R.id.tv_phone).text = phone
    }

    override fun getViewActivity(): AppCompatActivity? {
        return if (activity == null) null else activity as AppCompatActivity
    }

    override fun doRetriveModel(): OTPFragmentModel {
        return model
    }

    override fun showError(message: String) {
        UtilSnackbar.showError(getViewActivity()?.findViewById(android.R.id.content), message)
    }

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

    override fun verifyOtpSuccess() {
        getViewActivity()?.let { viewActivity ->
            ThreadHelper
                    .newChain()
                    .onWorker {
                        saveResponse()
                    }
                    .onWorker {
                        // The !! throws a NullPointerException when the response has no data or no
                        // id.
                        presenter.goOnline(doRetriveModel().otpFragmentDomain.userResponse.data?.id!!)
                    }.onWorker {
                        updateDeviceToken(doRetriveModel().otpFragmentDomain.userResponse.data?.id!!, doRetriveModel().otpFragmentDomain.userResponse.data?.userToken)
                    }.onWorker {
                        // The listener is not tied to the activity, which finishes before the
                        // token arrives.
                        FirebaseInstanceId.getInstance().instanceId
                                .addOnSuccessListener { instanceIdResult ->
                                    val token = instanceIdResult.token
                                    Utils.savePreferencesString(ElbeBexApplication.instance, "PREF_FCM_TOKEN", token)
                                }
                    }
                    .onUI {
                        // Stops the countdown so its callbacks no longer reach for this fragment's
                        // view once the activity is gone.
                        if (::timer.isInitialized)
                            timer.cancel()
                        // finishAffinity closes this activity and those below it in the task, so
                        // Back from MainActivity does not return to this screen.
                        viewActivity.finishAffinity()
                        startActivity(Intent(viewActivity, MainActivity::class.java))
                    }.start(error = {
                        it.printStackTrace()
                    })
        }
    }

    override fun resendSuccess(s: String) {
        reverseTimer(60)
        // The link stays hidden until the new timer's onFinish shows it again.
        requireView().findViewById<TextView>(R.id.tvResend).visibility = View.GONE
    }

    private fun reverseTimer(Seconds: Int) {
        // One extra second is added to the length and the tick interval is one second. For 60 the
        // timer runs 61000 ms, and a first tick at about 60990 ms shows 01:00.
        timer = object : CountDownTimer((Seconds * 1000 + 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // requireView throws once the view is destroyed; the empty catch lets a late tick
                // pass silently.
                try {
                    val seconds = (millisUntilFinished / 1000).toInt()
                    val minutes = seconds / 60
                    val second = seconds % 60
                    // Two-digit minutes and seconds, so 75 remaining seconds shows 01:15.
                    requireView().findViewById<TextView>(R.id.tv_timer)?.text = String.format("%02d", minutes) + ":" + String.format("%02d", second)
                } catch (e: Exception) {
                }
            }

            override fun onFinish() {
                try {
                    // windowToken is non-null only while the view is attached to a window, so the
                    // link is shown only on a live screen.
                    if (requireView().findViewById<TextView>(R.id.tvResend)?.windowToken != null) {
                        try {
                            requireView().findViewById<TextView>(R.id.tvResend).visibility = View.VISIBLE
                        } catch (e: IllegalArgumentException) {
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }.start()
    }

    private fun saveResponse() {
        getViewActivity()?.let {
            // Each value is stored only when present, so a missing field leaves the earlier stored
            // value in place.
            doRetriveModel().otpFragmentDomain.userResponse.data?.id?.let { value -> Utils.saveIntPreferences(it, "driver_id", value) }
            doRetriveModel().otpFragmentDomain.userResponse.data?.firstName?.let { value -> Utils.savePreferencesString(it, "first_name", value) }
            doRetriveModel().otpFragmentDomain.userResponse.data?.lastName?.let { value -> Utils.savePreferencesString(it, "last_name", value) }
            doRetriveModel().otpFragmentDomain.userResponse.data?.picture?.let { value -> Utils.savePreferencesString(it, "PROFILE_URL", value) }
            doRetriveModel().otpFragmentDomain.userResponse.data?.balance?.let { value -> Utils.savePreferencesString(it, "balance", value) }
            doRetriveModel().otpFragmentDomain.userResponse.data?.phone?.let { value -> Utils.savePreferencesString(it, "MOBILE_NO", value) }
            doRetriveModel().otpFragmentDomain.userResponse.data?.driverRating?.let { value -> Utils.savePreferencesString(it, "rating", value) }
            doRetriveModel().otpFragmentDomain.userResponse.data?.userToken?.let { value -> Utils.savePreferencesString(it, "user_token", value) }
        }
    }

    private fun updateDeviceToken(driverId: Long, userToken: String?) {
        val logUserPath = "//drivers/$driverId"
        val childUpdates = HashMap<String, Any>()
        // A null token is written as an empty string, because the map holds only non-null values.
        childUpdates["$logUserPath/user_token"] = userToken ?: ""
        // updateChildren writes only the listed child paths and leaves the driver's other fields
        // as they are; the result is only logged, with no retry.
        ElbeBexApplication.instance.firebaseDatabase.reference.updateChildren(childUpdates)
                .addOnCompleteListener { task: Task<Void?> ->
                    if (task.isSuccessful) Log.e("Firebase", "=================>Firebase user token updated") else Log.e("Firebase", "Firebase user token failed")
                }
    }
}
