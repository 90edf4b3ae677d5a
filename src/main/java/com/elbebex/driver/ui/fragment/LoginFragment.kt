/*
 * Shows the mobile-number login form and hands the entered number to a presenter that requests an
 * OTP, with progress and errors reported back through the presenter's View callbacks. initViews
 * creates the model and presenter once the view exists, then wires the login, forgot-password and
 * registration taps. The number is written onto the model's OTP request before presenter.sendOTP
 * is called. On success, loginSucess passes the field's text to the hosting LoginActivity through
 * LoginToOtpListner. The loader calls go through the attached activity and are skipped when the
 * fragment is detached.
 */
package com.elbebex.driver.ui.fragment

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.base.BaseFragment
import com.elbebex.driver.mvp.model.LoginFragmentModel
import com.elbebex.driver.mvp.presenter.LoginFragmentPresenter
import com.elbebex.driver.mvp.presenter.LoginFragmentPresenterImpl
import com.elbebex.driver.ui.activity.ForgotPasswordActivity
import com.elbebex.driver.ui.activity.LoginActivity
import com.elbebex.driver.utils.UtilSnackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * A simple [Fragment] subclass.
 * Use the [LoginFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class LoginFragment : BaseFragment(), LoginFragmentPresenter.View {

    /**
     * Assigned in onAttach only when the host is LoginActivity; loginSucess reads it, so the
     * fragment must be hosted there or the lateinit access throws.
     */
    lateinit var listner: LoginToOtpListner
    lateinit var model: LoginFragmentModel

    lateinit var presenter: LoginFragmentPresenterImpl

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is LoginActivity) {
            this.listner = context
        }

    }

    /**
     * model and presenter are lateinit and are created here only when an activity is attached;
     * doRetriveModel or presenter calls made before this point would throw.
     */
    private fun initViews() {
        val viewActivity = getViewActivity()

        if (viewActivity != null) {
            model = LoginFragmentModel(viewActivity)
            presenter = LoginFragmentPresenterImpl(this)

            requireView().findViewById<Button>(R.id.btnLogin).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    if (requireView().findViewById<TextInputEditText>(R.id.edtMobile).getText().isNullOrEmpty()) {
                        requireView().findViewById<TextInputLayout>(R.id.tilMobile)
                            .setError(getString(R.string.enter_mobile))

                    } else {
                        // The trimmed number has to be on the model's OTP request before the next
                        // step, because sendOTP is only called after it is set.
                        doRetriveModel().getOTPRequest()
                                .mobile = requireView().findViewById<TextInputEditText>(R.id.edtMobile).getText().toString().trim()

                        presenter.sendOTP()

                    }
                }
            })

            requireView().findViewById<TextView>(R.id.tvForgotPwd).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    val intent = Intent(viewActivity, ForgotPasswordActivity::class.java)
                    // REORDER_TO_FRONT brings an existing ForgotPasswordActivity in this task to
                    // the front instead of stacking a second copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(intent)
                }
            })

            requireView().findViewById<TextView>(R.id.tvRegistration).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    redirectToSignup()
                }
            })

        }
    }

    override fun doRetriveModel(): LoginFragmentModel {
        return this.model
    }

    /**
     * Returns null before attach or after detach; otherwise the host must be an AppCompatActivity,
     * or the cast throws ClassCastException.
     */
    override fun getViewActivity(): AppCompatActivity? {
        val activity = getActivity() ?: return null
        return activity as AppCompatActivity
    }

    override fun showProgress() {
        val viewActivity = getViewActivity()

        if (viewActivity != null) {
            ElbeBexApplication.getInstance().getLoader().show(viewActivity)
        }
    }


    override fun hideProgress() {
        val viewActivity = getViewActivity()

        if (viewActivity != null) {
            ElbeBexApplication.getInstance().getLoader().hide(viewActivity)
        }
    }

    override fun showError(message: String) {
        val viewActivity = getViewActivity()

        UtilSnackbar.showError(viewActivity?.findViewById(android.R.id.content), message)
    }

    override fun loginSucess() {
        listner.gotoOtpScreen(requireView().findViewById<TextInputEditText>(R.id.edtMobile).getText().toString())

    }

    /**
     * Opens the registration page in an external browser. NO_HISTORY keeps that activity off the
     * back stack once the user leaves it, and NEW_TASK with MULTIPLE_TASK starts it in a task of
     * its own. ActivityNotFoundException, thrown when no installed app can handle the view intent,
     * is caught and shown as an info snackbar.
     */
    override fun redirectToSignup() {
        try {

            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://driver-portal.example/registration")
            )

            intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )

            startActivity(intent)

        } catch (exception: ActivityNotFoundException) {
            UtilSnackbar.showInfo(activity?.findViewById(android.R.id.content), resources.getString(R.string.browser))
        }
    }

    interface LoginToOtpListner {
        fun gotoOtpScreen(phone: String)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment LoginFragment.
         */
        @JvmStatic
        fun newInstance(): LoginFragment {
            return LoginFragment().apply {
                // Gives the fragment a non-null, empty arguments Bundle.
                arguments = Bundle()
            }
        }
    }
}
