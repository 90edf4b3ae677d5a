/*
 * Drives the driver's profile screen. onViewCreated first assigns repository, then requests the
 * balance and fills name, phone, id, rating and photo from stored preferences. Each row is wired
 * to a navigation action, a new activity, a referral-plan request or logout. Every network call
 * goes through repository with a success lambda and a failure lambda, and failures end in
 * showError or a snackbar. Logout calls doOffline, and only a response with outputCode 1 clears
 * local state and returns to LoginActivity.
 */
package com.elbebex.driver.ui.fragment

import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.base.BaseFragment
import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.responsemodel.Balance
import com.elbebex.driver.responsemodel.ReferrelPlanResponse
import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.retrofit.RestApiImpl
import com.elbebex.driver.ui.activity.BalancesheetActivity
import com.elbebex.driver.ui.activity.EarnExtraMoneyActivity
import com.elbebex.driver.ui.activity.LoginActivity
import com.elbebex.driver.ui.activity.StartUpActivity
import com.elbebex.driver.ui.activity.SupportActivity
import com.elbebex.driver.utils.ConnectivityReviever
import com.elbebex.driver.utils.UtilSnackbar
import com.elbebex.driver.utils.Utils
import com.stfalcon.imageviewer.StfalconImageViewer
import org.json.JSONObject
import kotlin.math.abs

class MeFragment : BaseFragment() {

    /**
     * Assigned in onViewCreated, so getBalance, getReferPlans and goOffline must not run before
     * the view is created.
     */
    lateinit var repository: ApiRepository

    /**
     * Does nothing at all when there is no activity or no network, with no snackbar and no loader,
     * unlike getReferPlans.
     */
    private fun getBalance() {
        val activity = viewActivity
        if (activity != null) {
            if (ConnectivityReviever.isNetworkConnected(activity)) {
                val obj = JSONObject()
                obj.put(
                    "driver_id",
                    Utils.getPreferencesInt(activity, "driver_id")
                )

                repository.getBalance(
                    obj,
                    { response: MainResponse<Balance>? ->
                        // The screen may have been left while the request ran.
                        if (view == null) return@getBalance
                        // A null response or any outputCode other than 1 falls through to the
                        // plain "0" text.
                        if (response != null && response.outputCode == 1) {
                            val balance = response.body?.balance
                            // A null or empty balance string is shown as 0 and keeps the
                            // TextView's current color.
                            if (balance.isNullOrEmpty()) {
                                requireView().findViewById<TextView>(R.id.tvcredit).text =
                                    "0 ${getString(R.string.sr)}"
                            } else {
                                // The string must parse as a number here.
                                val numericBalance = balance.toDouble()
                                // A positive balance keeps its original text and turns red. Zero
                                // or negative is shown as its absolute value in green, using
                                // Double formatting, so "-7" is displayed as "7.0" and "0" as
                                // "0.0".
                                if (numericBalance > 0) {
                                    requireView().findViewById<TextView>(R.id.tvcredit).text =
                                        "$balance ${getString(R.string.sr)}"

                                    requireView().findViewById<TextView>(R.id.tvcredit)
                                        .setTextColor(resources.getColor(R.color.indian_red))
                                } else {
                                    requireView().findViewById<TextView>(R.id.tvcredit).setTextColor(
                                        resources.getColor(R.color.forest_green)
                                    )
                                    requireView().findViewById<TextView>(R.id.tvcredit).text =
                                        "${abs(numericBalance)} ${getString(R.string.sr)}"
                                }
                            }
                        } else {
                            requireView().findViewById<TextView>(R.id.tvcredit).text =
                                "0 ${getString(R.string.sr)}"
                        }
                    },
                    {
                        // The failure callback shows the throwable's message only when it has one.
                        it!!.message?.let { message ->
                            showError(message)
                        }
                    })
            }
        }
    }

    /**
     * Offline shows a snackbar and returns before any request is made. Online shows the global
     * loader and hides it in both callbacks. EarnExtraMoneyActivity opens only when outputCode is
     * 1 and both body and plan are non-null. Any other response is dropped silently.
     */
    private fun getReferPlans() {
        val activity = viewActivity
        if (activity != null) {
            if (!ConnectivityReviever.isNetworkConnected(activity)) {
                UtilSnackbar.showSnakbarTypeThree(
                    viewActivity?.findViewById(android.R.id.content),
                    viewActivity
                )
                return
            }

            val obj = JSONObject()
            obj.put(
                "driver_id",
                Utils.getPreferencesInt(activity, "driver_id")
            )
            // The loader is shown before the request, so both callbacks below must hide it with
            // the same activity.
            ElbeBexApplication.getInstance().loader.show(activity)
            repository.getReferPlans(obj,
                { response: MainResponse<ReferrelPlanResponse>? ->
                    ElbeBexApplication.getInstance().loader.hide(activity)
                    if (response != null) {
                        if (response.outputCode == 1) {
                            response.body?.let { body ->
                                body.plan?.let { plan ->
                                    val intent =
                                        Intent(activity, EarnExtraMoneyActivity::class.java)
                                    intent.putExtra("plan", plan)
                                    startActivity(intent)
                                }
                            }
                        }
                    }
                },
                {
                    ElbeBexApplication.getInstance().loader.hide(activity)
                    it!!.message?.let { message ->
                        showError(message)
                    }
                })
        }
    }

    /**
     * Reached only from the logout dialog's Yes button. viewActivity!! requires the fragment to
     * still be attached at that moment.
     */
    private fun goOffline() {
        val activity = viewActivity!!
        if (!ConnectivityReviever.isNetworkConnected(activity)) {
            UtilSnackbar.showSnakbarTypeThree(
                viewActivity?.findViewById(android.R.id.content),
                viewActivity
            )
            return
        }

        val obj = JSONObject()
        obj.put(
            "driver_id",
            Utils.getPreferencesInt(viewActivity!!, "driver_id")
        )
        ElbeBexApplication.getInstance().loader.show(viewActivity!!)
        repository.doOffline(obj,
            { response: MainResponse<*>? ->
                viewActivity?.let {
                    ElbeBexApplication.getInstance().loader.hide(it)
                    if (response != null) {
                        if (response.outputCode == 1) {
                            val notificationManager =
                                requireActivity().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                            // Teardown runs in this order: cancel notifications, stop the service,
                            // then clear preferences, so the stored driver_id and profile data are
                            // gone. After that, the task's activities are finished and
                            // LoginActivity is started as the new screen.
                            notificationManager.cancelAll()
                            Utils.stopService(it)
                            Utils.clearPreferences(viewActivity!!)
                            viewActivity?.finishAffinity()
                            startActivity(
                                Intent(
                                    viewActivity,
                                    LoginActivity::class.java
                                )
                            )
                        } else {
                            // A non-1 outputCode leaves the driver logged in and shows the
                            // server's message instead.
                            UtilSnackbar.showError(
                                it.findViewById(android.R.id.content),
                                response.message
                            )
                        }
                    }
                }
            },
            {
                // The loader is hidden even on failure, if the activity still exists.
                viewActivity?.let { ElbeBexApplication.getInstance().loader.hide(it) }
                it!!.message?.let { message ->
                    UtilSnackbar.showError(
                        this@MeFragment.activity?.findViewById(android.R.id.content),
                        message
                    )
                }
            })
    }

    /**
     * Reads only stored preferences, apart from the click handlers it installs. It returns early
     * when the activity is missing or finishing.
     */
    private fun setValues() {

        val activity = this.viewActivity
        if (activity != null) {

            if (activity.isFinishing) {
                return
            }

            // Full name is first_name, a space, then last_name.
            requireView().findViewById<TextView>(R.id.user_name).text =
                "${Utils.getPreferencesString(activity, "first_name")} " +
                        Utils.getPreferencesString(activity, "last_name")
            requireView().findViewById<TextView>(R.id.phone).text =
                Utils.getPreferencesString(activity, "MOBILE_NO")

            // driver_id is stored as an Int and converted to text for display.
            requireView().findViewById<TextView>(R.id.driver_id).text =
                Utils.getPreferencesInt(
                    activity,
                    "driver_id"
                ).toString()

            val rating =
                Utils.getPreferencesString(activity, "rating")
            // With no stored rating, the TextView keeps whatever text the layout gave it.
            rating?.let {
                requireView().findViewById<TextView>(R.id.rating).text = it
            }

            // With a URL, the photo loads with the gallery placeholder for loading and error.
            // Without one, the placeholder itself is shown. Both paths use center crop and corners
            // rounded by 35.
            if (!Utils.getPreferencesString(activity, "PROFILE_URL")
                    .isNullOrEmpty()
            ) {
                Glide.with(activity)
                    .load(
                        Utils.getPreferencesString(activity, "PROFILE_URL")
                    )
                    .placeholder(R.drawable.gallery_place)
                    .error(R.drawable.gallery_place)
                    .transform(CenterCrop(), RoundedCorners(35))
                    .into(requireView().findViewById(R.id.ivProfile))
            } else {
                Glide.with(activity)
                    .load(R.drawable.gallery_place)
                    .transform(CenterCrop(), RoundedCorners(35))
                    .into(requireView().findViewById(R.id.ivProfile))
            }

            // Opens the profile picture full screen
            requireView().findViewById<ImageView>(R.id.ivProfile).setOnClickListener {
                // The URL is read again at tap time, so a tap does nothing when no URL is stored.
                if (!Utils.getPreferencesString(activity, "PROFILE_URL")
                        .isNullOrEmpty()
                ) {
                    val images = arrayListOf(
                        Utils.getPreferencesString(
                            activity,
                            "PROFILE_URL"
                        )
                    )
                    // The viewer gets a one-item list. Its loader lambda uses the tapped view (it)
                    // as the Glide context for each page.
                    StfalconImageViewer.Builder<String>(
                        activity,
                        images
                    ) { view, image ->
                        Glide.with(it)
                            .load(image)
                            .placeholder(R.drawable.gallery_place)
                            .error(R.drawable.gallery_place)
                            .into(view)
                    }.show()
                }
            }

            // Navigates within the nav graph and asks the host to hide the bottom navigation, if a
            // listener is set.
            requireView().findViewById<ConstraintLayout>(R.id.clChargingCard).setOnClickListener {
                val action = MeFragmentDirections.actionMeFragmentToChargeCardLocationFragment()
                findNavController().navigate(action)
                bnvVisibilityListener?.hideBnv()
            }

            requireView().findViewById<ConstraintLayout>(R.id.clSupport).setOnClickListener {
                startActivity(Intent(viewActivity, SupportActivity::class.java))
            }

            requireView().findViewById<ConstraintLayout>(R.id.clLanguage).setOnClickListener {
                val intent = Intent(viewActivity, StartUpActivity::class.java)
                // Marks this launch of StartUpActivity with is_from_setting set to true.
                intent.putExtra("is_from_setting", true)
                startActivity(intent)
            }

            requireView().findViewById<ConstraintLayout>(R.id.clBalanceSheet).setOnClickListener {
                startActivity(Intent(viewActivity, BalancesheetActivity::class.java))
            }

            requireView().findViewById<TextView>(R.id.tvLogout).setOnClickListener {

                // No just dismisses the dialog. Only Yes calls goOffline.
                val builder = AlertDialog.Builder(viewActivity!!)
                builder.setMessage(getString(R.string.logout_confirmation_msg))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.no)) { _, _ ->
                    }.setPositiveButton(
                        getString(R.string.yes)
                    ) { _, _ ->
                        goOffline()
                    }
                val alert: Dialog = builder.create()
                alert.show()
            }

            requireView().findViewById<ConstraintLayout>(R.id.clAboutUs).setOnClickListener {
                val action = MeFragmentDirections.actionMeFragmentToAboutUsFragment()
                findNavController().navigate(action)
                bnvVisibilityListener?.hideBnv()
            }

            // Triggers the network request. The new screen opens only from its success callback.
            requireView().findViewById<ConstraintLayout>(R.id.clEarnExtraMoney).setOnClickListener {
                getReferPlans()
            }
        }
    }

    //region lifecycle
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching; the container attaches the view.
        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before getBalance, which uses repository immediately, and before any click
        // handler that calls the repository.
        repository = RestApiImpl(viewActivity!!)
        getBalance()
        setValues()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered with this fragment as lifecycle owner, so it is active only while the
        // fragment is. Back closes the whole hosting activity instead of popping the navigation
        // stack.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(
            true
        ) {
            override fun handleOnBackPressed() {
                requireActivity().finish()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }
    //endregion

    //region abstraction
    override fun showProgress() {
        // requireView throws when there is no view. The safe call only covers a layout without the
        // pb bar.
        requireView().findViewById<ProgressBar>(R.id.pb)?.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        requireView().findViewById<ProgressBar>(R.id.pb)?.visibility = View.GONE
    }

    /**
     * Messages are dropped when the activity is gone or finishing, so no snackbar is attached to a
     * closing window.
     */
    override fun showError(message: String) {
        val activity = viewActivity
        if (activity != null) {
            if (activity.isFinishing) {
                return
            }

            UtilSnackbar.showError(
                activity.findViewById(android.R.id.content),
                message
            )
        }
    }

    /**
     * Returns null while the fragment is detached. Otherwise the host is cast to
     * AppCompatActivity.
     */
    override fun getViewActivity(): AppCompatActivity? {
        return if (activity == null) {
            null
        } else {
            activity as AppCompatActivity?
        }
    }
    //endregion
}
