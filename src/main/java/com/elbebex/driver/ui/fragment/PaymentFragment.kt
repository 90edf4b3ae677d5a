/*
 * Lets the driver enter a card number and sends it, with the stored driver id, to the repository's
 * charge-card call, then reports the result in a snackbar. The repository is created in initUI
 * once the view exists, so chargeCard may only run after onViewCreated. The pay button and the
 * keyboard Done action both lead to chargeCard, and only when the masked field holds text. A
 * system back press and the toolbar arrow both pop the navigation stack and ask the listener to
 * show the bottom navigation again. The application-wide loader is shown while the request runs.
 */
package com.elbebex.driver.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController

import br.com.sapereaude.maskedEditText.MaskedEditText

import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.base.BaseFragment
import com.elbebex.driver.base.MainResponse
import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.retrofit.RestApiImpl
import com.elbebex.driver.utils.ConnectivityReviever
import com.elbebex.driver.utils.UtilSnackbar
import com.elbebex.driver.utils.Utils

import org.json.JSONObject

class PaymentFragment : BaseFragment() {

    // Api Repository
    lateinit var repository: ApiRepository

    /*
    * On Fragment Created
    * */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is passed as lifecycle owner, which ties the callback to this fragment and
        // removes it when the fragment is destroyed.
        this.onBackPressedDispatcher()
    }

    /*
     * Handling back button
     * */
    private fun onBackPressedDispatcher() {
        // Passing true enables the callback at once, so it replaces the activity's default back
        // handling while the fragment is started.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                findNavController().popBackStack()
                // The safe call skips showBnv when no listener is set.
                bnvVisibilityListener?.showBnv()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    /*
        * on Create View
        * */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_payment, container, false)
    }

    /*
        * On View Created
        * */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    /*
    * Initialising UI
    * */
    private fun initUI() {
        val activity = getViewActivity()
        // The repository needs the host activity, so initUI must only run while the fragment is
        // attached.
        this.repository = RestApiImpl(activity!!)
        // Click Listener
        requireView().findViewById<AppCompatButton>(R.id.btn_pay).setOnClickListener {
            val etCardNumber = requireView().findViewById<MaskedEditText>(R.id.met_card_number)
            // An empty field sends no request. The check reads the displayed text, while
            // chargeCard sends rawText.
            if (!etCardNumber.text.isNullOrEmpty()) {
                chargeCard()
            }
        }
        // Toolbar Back Button Listener
        requireView().findViewById<Toolbar>(R.id.toolbar_header)
            .setNavigationOnClickListener {
                findNavController().popBackStack()
                bnvVisibilityListener?.showBnv()
            }
        // On Done Action Listener
        requireView().findViewById<MaskedEditText>(R.id.met_card_number)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val etCardNumber =
                        requireView().findViewById<MaskedEditText>(R.id.met_card_number)
                    if (!etCardNumber.text.isNullOrEmpty()) {
                        chargeCard()
                    }
                }
                // Returning false leaves the action unconsumed, so the field's default Done
                // handling, such as closing the keyboard, still runs.
                false
            }
    }

    /*
    * Charge Card API
    * */
    private fun chargeCard() {
        // Nothing happens while the fragment is detached. With no network, only a snackbar is
        // shown and no request is sent.
        getViewActivity()?.let { activity ->
            if (ConnectivityReviever.isNetworkConnected(activity)) {
                showProgress()
                // Building request parameters
                val params: JSONObject = JSONObject()
                // The driver id is stored as an int but sent as a string, so 42 becomes "42".
                params.put(
                    "driver_id",
                    Utils.getPreferencesInt(activity, "driver_id").toString()
                )
                // Getting Card Number from Edit Text
                val etCardNumber = requireView().findViewById<MaskedEditText>(R.id.met_card_number)
                // rawText holds only the typed characters, without the mask's literal characters.
                params.put(
                    "card",
                    etCardNumber.rawText
                )
                // The first lambda handles a response and the second a thrown error. Both hide the
                // loader first, so it is hidden whichever way the call ends.
                repository.chargeCard(
                    params,
                    { success: MainResponse<*>? ->
                        // Hiding Progress bar
                        hideProgress()
                        // The screen may have been left while the request ran.
                        if (view == null) return@chargeCard
                        // Positive output code is the credited amount; 0 and -1 mean wrong or used card
                        val outputCode = success?.outputCode!!
                        // For example, an output code of 50 shows "50" followed by the sr string,
                        // a space and the credit_account string, then clears the field for the
                        // next card.
                        if (outputCode > 0) {
                            UtilSnackbar.showSuccess(
                                activity.findViewById(android.R.id.content),
                                ((outputCode.toString() + resources.getString(R.string.sr)) + " " + resources.getString(
                                    R.string.credit_account
                                ))
                            )
                            val etCardNumberCleanup =
                                requireView().findViewById<MaskedEditText>(R.id.met_card_number)
                            etCardNumberCleanup.setText("")
                        } else if (outputCode == 0) {
                            showError(resources.getString(R.string.wrong_card_no))
                        } else if (outputCode == -1) {
                            showError(resources.getString(R.string.used_card_no))
                        } else {
                            // Any other code, such as -2, shows the server's own message.
                            showError(success.message!!)
                        }
                    },
                    { failure: Throwable? ->
                        // Charge Card API Failed to Provide the Result
                        hideProgress()
                        // A failure without a message shows nothing to the user.
                        failure!!.message?.let {
                            showError(it)
                        }
                    })
            } else {
                UtilSnackbar.showSnakbarTypeThree(
                    activity.findViewById(android.R.id.content),
                    activity
                )
            }
        }
    }

    /*
    * Show Progress Bar
    * */
    override fun showProgress() {
        getViewActivity()?.let {
            // The loader is held by the application instance and is shown over the given activity.
            ElbeBexApplication.instance.loader.show(it)
        }
    }

    /*
        * Hide Progress Bar
        * */
    override fun hideProgress() {
        getViewActivity()?.let {
            ElbeBexApplication.instance.loader.hide(it)
        }
    }

    /*
    * Error Notification
    * */
    override fun showError(message: String) {
        // When the fragment is detached, null is passed as the root view.
        UtilSnackbar.showError(getViewActivity()?.findViewById(android.R.id.content), message)
    }

    /*
        * Get View Activity
        * */
    override fun getViewActivity(): AppCompatActivity? {
        // This is null while the fragment is not attached, and the cast assumes the host is an
        // AppCompatActivity.
        return activity as AppCompatActivity?
    }
}
