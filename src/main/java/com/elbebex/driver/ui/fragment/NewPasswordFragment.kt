/*
 * Collects a new password and its confirmation, checks them locally, and sends them with the id
 * argument through ApiRepository.changePassword. newInstance packs id and param2 into the
 * arguments, and onCreate unpacks them. onViewCreated builds the RestApiImpl repository and wires
 * the submit button, which fills one NewPasswordRequest and calls changePassword. That method
 * checks connectivity and shows the application loader. When the response arrives, it hides the
 * loader and shows either an error snackbar or a success snackbar; on success it also finishes the
 * activity.
 */
package com.elbebex.driver.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.base.BaseFragment
import com.elbebex.driver.base.BaseResponse
import com.elbebex.driver.requestmodel.NewPasswordRequest
import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.retrofit.RestApiImpl
import com.elbebex.driver.utils.ConnectivityReviever
import com.elbebex.driver.utils.UtilSnackbar
import kotlinx.android.synthetic.main.fragment_new_password.*
import java.net.HttpURLConnection

/**
 * ARG_PARAM1 (from FragmentArgumentKeys.kt, shared across the package) holds the Long id and
 * ARG_PARAM2 a String.
 */
class NewPasswordFragment : BaseFragment() {
    /**
     * Stays 0 when there are no arguments or the key is absent, since Bundle.getLong defaults to
     * 0.
     */
    private var id: Long = 0
    private var param2: String? = null
    /**
     * Assigned in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit  var repository: ApiRepository


    override fun getViewActivity(): AppCompatActivity? {
        return if (activity == null) {
            null
        } else activity as AppCompatActivity
    }


    /**
     * Needs an attached activity: without one it throws NullPointerException, and when offline it
     * shows a snackbar instead of sending anything.
     */
    private fun changePassword(request: NewPasswordRequest) {
        if (getViewActivity() != null) {
            if (ConnectivityReviever.isNetworkConnected(getViewActivity()!!)) {
                if (getViewActivity() != null) {
                    ElbeBexApplication.getInstance().loader.show(
                        getViewActivity()!!
                    )
                }
               // The first lambda handles a server response and the second handles a thrown error;
               // both hide the loader before showing anything.
               repository.changePassword(request,
                    { response: BaseResponse<String>? ->
                        if (getViewActivity() != null) {
                            ElbeBexApplication.getInstance().loader.hide(
                                getViewActivity()!!
                            )
                        }
                        // Only codes from 200 to 299 count as success. For example, 404 fails the
                        // check 300 <= 404 and shows an error, while 201 passes both bounds and
                        // shows success.
                        if (HttpURLConnection.HTTP_OK > response!!.code || HttpURLConnection.HTTP_MULT_CHOICE <= response.code) {
                           UtilSnackbar.showError(
                                getViewActivity()?.findViewById(android.R.id.content),
                                response.message
                            )

                        } else {
                          UtilSnackbar.showSuccess(
                                getViewActivity()?.findViewById(android.R.id.content),
                                response.message
                            )
                            // Closing the host activity ends this screen after a successful
                            // change.
                            getViewActivity()?.finish()
                        }
                    },
                    { throwable: Throwable? ->
                        if (getViewActivity() != null) {
                            ElbeBexApplication.getInstance().loader.hide(
                                getViewActivity()!!
                            )
                        }
                        // A throwable without a message only hides the loader, with no snackbar.
                        if (throwable!!.message != null) {
                            UtilSnackbar.showError(
                                getViewActivity()?.findViewById(android.R.id.content),
                                throwable.message!!
                            )
                        }
                    }
                )
            } else {
               UtilSnackbar.showSnakbarTypeThree(
                    getViewActivity()?.findViewById(android.R.id.content),
                    getViewActivity()
                )
            }
        } else {
            throw NullPointerException()
        }

    }
    /**
     * Uses the same application-wide loader as changePassword, so show and hide calls from either
     * place act on one indicator.
     */
    override fun showProgress() {
        if (getViewActivity() != null) {
            ElbeBexApplication.getInstance().loader.show(getViewActivity()!!)
        }
    }

    override fun hideProgress() {
        if (getViewActivity() != null) {
            ElbeBexApplication.getInstance().loader.hide(getViewActivity()!!)
        }
    }

    override fun showError(message: String) {

    }

  override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With null arguments, id keeps 0 and param2 keeps null.
        arguments?.let {
            id = it.getLong(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The repository is bound to the current activity and is rebuilt each time the view is
        // recreated.
        repository =
            RestApiImpl(getViewActivity() ?: throw NullPointerException())

        // One request object per view is reused, and each valid submit overwrites all three fields
        // before sending.
        val request = NewPasswordRequest()
        btnSubmitPassword.setOnClickListener {
            // The checks run in order: empty password, length under 6, empty confirmation, then
            // mismatch. The first failure shows a warning and stops, so "abc" gets the length
            // warning.
            if ("${edtPassword.text}".isEmpty()) {
                UtilSnackbar.showWarning(getViewActivity()?.findViewById(android.R.id.content),
                    getViewActivity()?.getString(R.string.enter_password))
                return@setOnClickListener
            } else if ("${edtPassword.text}".length < 6) {
                UtilSnackbar.showWarning(getViewActivity()?.findViewById(android.R.id.content),
                    getViewActivity()?.getString(R.string.enter_password_length))
                return@setOnClickListener
            } else if ("${edtConfirmPassword.text}".isEmpty()) {
                UtilSnackbar.showWarning(getViewActivity()?.findViewById(android.R.id.content),
                    getViewActivity()?.getString(R.string.enter_confirm_password))
                return@setOnClickListener
            } else if ("${edtPassword.text}" != "${edtConfirmPassword.text}") {
                UtilSnackbar.showWarning(getViewActivity()?.findViewById(android.R.id.content),
                    getViewActivity()?.getString(R.string.password_not_match))
                return@setOnClickListener
            } else {
                // The id passed to newInstance is sent as the request's companyId.
                request.companyId = id
                request.password = "${edtPassword.text}"
                request.confirmPassword = "${edtConfirmPassword.text}"
                changePassword(request)
            }
        }

    }

    /**
     * Builds the fragment with id under ARG_PARAM1 and param2 under ARG_PARAM2, which onCreate
     * reads back.
     */
    companion object {
        @JvmStatic
        fun newInstance(id: Long, param2: String) =
            NewPasswordFragment().apply {
                arguments = Bundle().apply {
                    putLong(ARG_PARAM1, id)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
