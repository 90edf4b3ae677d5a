/*
 * A fragment that starts a password reset by phone number. onViewCreated creates the API
 * repository and wires the send button. An empty number shows a warning; otherwise the number goes
 * into a JSON body under "phone_number" and is passed to sendOtp. sendOtp checks connectivity,
 * shows the shared loader and calls resetPassword. Both callbacks hide the loader, and a success
 * code closes the host activity one second later.
 */
package com.elbebex.driver.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.base.BaseFragment
import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.retrofit.RestApiImpl
import com.elbebex.driver.utils.ConnectivityReviever
import com.elbebex.driver.utils.UtilSnackbar
import kotlinx.android.synthetic.main.fragment_forgot_password.*
import org.json.JSONObject
import kotlin.jvm.JvmStatic

/**
 * A simple [Fragment] subclass.
 * Use the [ForgotPasswordFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ForgotPasswordFragment : BaseFragment() {
    /**
     * Filled in onCreate from the ARG_PARAM1/ARG_PARAM2 arguments; stays null when the fragment is
     * created without arguments.
     */
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Assigned only in onViewCreated, so sendOtp must not run before the view exists or this
     * throws UninitializedPropertyAccessException.
     */
    lateinit var repository: ApiRepository
    override fun getViewActivity(): AppCompatActivity? {
        return this.activity as AppCompatActivity?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun showProgress() {
    }

    override fun hideProgress() {
    }

    override fun showError(message: String) {
    }

    override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_forgot_password, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the host is not an AppCompatActivity, setup stops here and the button gets no
        // listener.
        val activity = getViewActivity() ?: return
        repository = RestApiImpl(activity)
        btnSendCode.setOnClickListener {
            if (edtMobile.text.isNullOrEmpty()) {
                UtilSnackbar.showWarning(activity.findViewById(android.R.id.content), activity.getString(R.string.enter_mobile))
                return@setOnClickListener
            }

            val obj = JSONObject()
            obj.put("phone_number", edtMobile.text.toString())

            sendOtp(obj)
        }

    }

    companion object {
        /**
         * Lets Java callers invoke newInstance directly on ForgotPasswordFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ForgotPasswordFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    fun sendOtp(request: JSONObject) {
        val activity = getViewActivity() ?: return
        // The offline check runs before the loader is shown, so no loader is left up without a
        // callback to hide it.
        if (!ConnectivityReviever.isNetworkConnected(activity)) {
            UtilSnackbar.showSnakbarTypeThree(activity.findViewById(android.R.id.content), activity)
            return
        }
        ElbeBexApplication.instance.loader.show(activity)
        repository.resetPassword(
            request,
            { response ->

                ElbeBexApplication.instance.loader.hide(activity)

                // Only outputCode 1 counts as success; a null response or any other code shows the
                // response message as an error.
                if (response != null && response.outputCode == 1) {
                    UtilSnackbar.showSuccess(
                            activity.findViewById(android.R.id.content),
                        response.message
                    )
                    // The one-second delay keeps the success snackbar visible before the activity
                    // finishes.
                    Handler().postDelayed(Runnable { activity.finish() }, 1000)

                }else {
                    UtilSnackbar.showError(activity.findViewById(android.R.id.content), response?.message)
                }


            },
            {
                ElbeBexApplication.instance.loader.hide(activity)
                // The error snackbar appears only when the failure carries a message.
                it!!.message?.let { message -> UtilSnackbar.showError(activity.findViewById(android.R.id.content), message) }
            })


    }
}
