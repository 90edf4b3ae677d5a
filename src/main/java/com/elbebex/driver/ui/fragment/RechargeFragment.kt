/*
 * Shows a driver's balance and default payment card on a recharge screen, and opens card selection
 * from it. After the view is created, onViewCreated builds the repository, wires the toolbar,
 * amount field and card row, then asks the server for the balance and reads the default card from
 * preferences. While the fragment is started it is registered on the application event bus, so a
 * SelectCardEvent redraws the card row. Leaving by the toolbar or by system back pops the
 * navigation stack and asks bnvVisibilityListener to show it again. The keyboard is hidden on
 * pause and on destroy.
 */
package com.elbebex.driver.ui.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.findNavController
import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.base.BaseFragment
import com.elbebex.driver.events.SelectCardEvent
import com.elbebex.driver.responsemodel.CardsBean
import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.retrofit.RestApiImpl
import com.elbebex.driver.utils.CardType
import com.elbebex.driver.utils.ConnectivityReviever
import com.elbebex.driver.utils.UtilSnackbar
import com.elbebex.driver.utils.Utils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.android.synthetic.main.fragment_recharge.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import kotlin.math.abs

class RechargeFragment : BaseFragment() {
    /**
     * Set in onViewCreated; getBalance must not run before that, or reading this lateinit field
     * throws.
     */
    lateinit var repository: ApiRepository

    /**
     * Requests the balance only when a network connection is reported; otherwise the balance text
     * keeps whatever the layout shows. The request body is a JSON object holding the driver_id
     * stored in preferences.
     */
    private fun getBalance() {
        getViewActivity()?.let {
            if (ConnectivityReviever.isNetworkConnected(it)) {
                val param = JSONObject()
                param.put("driver_id", Utils.getPreferencesInt(it, "driver_id"))
                repository.getBalance(param,
                    { response ->
                        // The screen may have been left while the request ran.
                        if (view == null) return@getBalance
                        // Any output code other than 1, or a null response, shows 0.
                        if (response?.outputCode == 1) {
                            val balance = response.body?.balance
                            if (balance.isNullOrEmpty()) {
                                tv_balance.text = "0"
                            } else {
                                // A positive value is shown as is in indian_red, and zero or a
                                // negative value is shown as its absolute value in forest_green.
                                // For example "30" shows 30.0 in red, while "-12.5" shows 12.5 in
                                // green.
                                val bal: Double = balance.toDouble()
                                if (bal > 0) {
                                    tv_balance.setTextColor(resources.getColor(R.color.indian_red))
                                    tv_balance.text = bal.toString()

                                } else {
                                    tv_balance.setTextColor(resources.getColor(R.color.forest_green))
                                    tv_balance.text = abs(bal).toString()
                                }
                            }

                        } else {
                            tv_balance.text = "0"
                        }
                    },
                    {
                        // Only a failure that carries a message is shown, as a snackbar through
                        // showError.
                        it!!.message?.let { message -> showError(message) }
                    })
            }
        }
    }

    private fun hideKeyboard() {
        getViewActivity()?.let { activity ->
            val inputManager: InputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The activity's focused view supplies the window token; with nothing focused, no hide
            // call is made.
            var view = activity.currentFocus
            if (view != null) {
                inputManager.hideSoftInputFromWindow(
                    view.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
            }
        }
    }

    private fun initUI() {
        // Navigation click handler for toolbar back button
        toolbar_header.setNavigationOnClickListener {
            // Same two steps as the back-press callback in onCreate, so both ways out restore the
            // bottom navigation.
            findNavController().popBackStack()
                bnvVisibilityListener?.showBnv()
        }

        // Request focus and show keyboard after view is laid out
        tv_amount.post {
            // Posted so that focus and the keyboard request run on a later pass of the main
            // thread, after the field is attached and laid out.
            tv_amount.requestFocus()
            val imm =
                getViewActivity()?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(tv_amount, InputMethodManager.SHOW_IMPLICIT)
        }

        // Card selection click handler
        cl_select_card.setOnClickListener {
            val action = RechargeFragmentDirections.actionRechargeFragmentToCardsFragment()
            findNavController().navigate(action)
        }


    }

    @SuppressLint("SetTextI18n")
    private fun setCardData() {
        // Picks the card whose position in the stored cards_list array equals the stored
        // default_card index. If that index is out of range, or the list is empty or missing, the
        // card row and recharge button keep their current state.
        getViewActivity()?.let {
            // --- Get Default Card Index ---
            val defaultCard: Int = Utils.getPreferencesInt(it, "default_card").toInt()
            val cardListStr = Utils.getPreferencesString(it, "cards_list")
            if (cardListStr.isNullOrEmpty().not()) {
                // --- Parse JSON Array ---
                val parser = JsonParser()
                val array: JsonArray = parser.parse(cardListStr) as JsonArray
                // --- Iterate through Cards ---
                for ((index, jsonElement) in array.withIndex()) {
                    // --- Check if this is the Default Card ---
                    if (index == defaultCard) {
                        try {
                            // --- Parse Card Details ---
                            val json: JsonObject? = parseDetails(jsonElement.asString)
                            val cardNo: String? = json?.get("card")?.asString
                            // --- Create Card Bean ---
                            val cardsBean = CardsBean(cardNo, index == defaultCard)
                            // --- Get Card Type ---
                            val cardType = CardType.forCardNumber(cardsBean.cardNumber)
                            // --- Show Card Logo ---
                            iv_logo.visibility = View.VISIBLE
                            iv_logo.setImageResource(cardType.getFrontResource())
                            // --- Enable Recharge Button ---
                            btn_recharge.isEnabled = true
                            btn_recharge.alpha = 1.0f;
                            // --- Format Card Number ---
                            val cardNumber: String? = cardsBean.cardNumber
                            // A number of five characters or fewer leaves the pay details text as
                            // it was.
                            if (cardNumber != null && cardNumber.length > 5) {
                                // Builds getMaxCardLength() - 5 asterisks by zero-padding 0 to
                                // that width and replacing each zero. If getMaxCardLength returned
                                // 16, that gives 11 asterisks, so a number ending in 4321 shows as
                                // eleven asterisks followed by 4321.
                                val maskedSection: String =
                                    String.format("%0" + (cardType.getMaxCardLength() - 5) + "d", 0)
                                        .replace('0', '*')
                                // --- Display Card Number ---
                                tv_pay_details.text = String.format(
                                    "%s%s%s",
                                    cardNumber.take(0), // Always empty
                                    maskedSection,
                                    cardNumber.substring(cardNumber.length - 4)
                                )
                            }
                            // Only one index can match, so the loop stops after that card is
                            // shown.
                            break
                        } catch (e: Exception) {
                            // A parse or lookup failure is only printed. The loop goes on, but no
                            // later index matches, and any view changes made before the failure
                            // stay in place.
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    override fun getViewActivity(): AppCompatActivity? {
        return activity as AppCompatActivity?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enabled from the start. Because it is tied to this fragment's lifecycle, the dispatcher
        // adds it when the fragment starts and drops it when it stops or is destroyed.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Handle back button press
                findNavController().popBackStack()
                bnvVisibilityListener?.showBnv()
            }
        }

        // Add the callback to the activity's dispatcher
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_recharge, container, false)
    }

    override fun hideProgress() {
    }

    override fun showProgress() {
    }

    override fun onDestroy() {
        super.onDestroy()
        hideKeyboard()
    }

    /**
     * Handle card selection event from EventBus
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectCardEvent) {
        // Runs on the main thread, so setCardData can touch views directly; it is only delivered
        // between onStart and onStop.
        setCardData()
    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard that initUI opened whenever the screen leaves the foreground.
        hideKeyboard()
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and unregistered in onStop, so events arrive only while the
        // fragment is started.
        ElbeBexApplication.getInstance().eventBus.register(this)

    }

    override fun onStop() {
        ElbeBexApplication.getInstance().eventBus.unregister(this)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: getBalance needs repository, and the views used by initUI and setCardData
        // exist only once the view has been created.
        repository = RestApiImpl(getViewActivity()!!)
        initUI()
        getBalance()
        setCardData()
    }

    override fun showError(message: String) {
        // Shown on the activity's content root; if the fragment is detached, the view passed is
        // null.
        UtilSnackbar.showError(getViewActivity()?.findViewById(android.R.id.content), message)
    }

}
