/*
 * Collects a card number and a four-digit expiry from two masked fields, checks them, and appends
 * the card to a JSON array stored in preferences under "cards_list". onViewCreated calls initUI.
 * initUI puts one shared TextWatcher on both fields, and that watcher enables the add button only
 * when the number passes its card type's checks and checkValidDate succeeds. A shared focus
 * listener shows field errors. The add button passes the raw digits to encryptRequest, appends the
 * result and pops the back stack. The toolbar and the system back button also pop it, and each of
 * these calls showBnv.
 */
package com.elbebex.driver.ui.fragment

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import br.com.sapereaude.maskedEditText.MaskedEditText
import com.elbebex.driver.R
import com.elbebex.driver.base.BaseFragment
import com.elbebex.driver.utils.CardType
import com.elbebex.driver.utils.Utils
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

class AddCardFragment : BaseFragment() {
    /**
     * One listener instance is attached to both masked fields and branches on the view id.
     */
    @JvmField
    val onFocusChangeListener = object : View.OnFocusChangeListener {
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            when (v?.id) {
                R.id.met_card_number -> {
                    // Only runs when the number field loses focus.
                    if (!hasFocus) {
                        val cardType = CardType.forCardNumber(requireView().findViewById<MaskedEditText>(R.id.met_card_number).rawText)
                        // The number is validated only when its length equals the detected type's
                        // maxCardLength, so a shorter number falls through and clears the error.
                        if (cardType.maxCardLength == (requireView().findViewById<MaskedEditText>(R.id.met_card_number)).rawText.length) {
                            if (!cardType.validate(requireView().findViewById<MaskedEditText>(R.id.met_card_number).rawText)) {
                                requireView().findViewById<MaskedEditText>(R.id.met_card_number).error = getString(R.string.card_valid)
                                return
                            }
                        }

                        // Reached for numbers of any other length or for a valid full-length
                        // number, removing an error left from an earlier check.
                        requireView().findViewById<MaskedEditText>(R.id.met_card_number).error = null
                    }
                }

                // Runs whenever the expiry field gains or loses focus, and the boolean result is
                // ignored.
                R.id.met_date -> {
                    checkValidDate()
                }
            }
        }
    }

    /**
     * Returns true only for a four-digit raw expiry (month then two-digit year) whose first day of
     * the month lies after now. It sets or clears the field error as a side effect. Fewer than
     * four digits returns false and leaves the error untouched.
     */
    private fun checkValidDate(): Boolean {
        if (requireView().findViewById<MaskedEditText>(R.id.met_date).rawText.length == 4) {
            // java.time is available only from API 26, so older devices use SimpleDateFormat.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                val simpleDateFormat = SimpleDateFormat("MMyydd", Locale.US)
                // Strict, so a month such as 00 or 13 fails instead of rolling over.
                simpleDateFormat.isLenient = false
                try {
                    // Appending "01" fills the dd part of the pattern, so raw "0727" becomes
                    // "072701", which parses as July 1 of a two-digit year 27.
                    val mydate = simpleDateFormat.parse(requireView().findViewById<MaskedEditText>(R.id.met_date).rawText + "01")
                    val c = Calendar.getInstance()
                    // The parsed date is midnight on the first of the month, so a card expiring in
                    // the current month already counts as past and is rejected.
                    if (mydate.before(c.time)) {
                        requireView().findViewById<MaskedEditText>(R.id.met_date).error = resources.getString(R.string.date_valid)
                        return false
                    } else {
                        requireView().findViewById<MaskedEditText>(R.id.met_date).error = null
                        return true
                    }
                } catch (e: Exception) {
                    requireView().findViewById<MaskedEditText>(R.id.met_date).error = resources.getString(R.string.date_valid)
                    return false
                }

            } else {
                // With the "yy" pattern, a two-digit year such as 27 parses as 2027.
                val formatter = DateTimeFormatter.ofPattern("MMyydd", Locale.US)
                try {
                    val date = LocalDate.parse(requireView().findViewById<MaskedEditText>(R.id.met_date).rawText + "01", formatter)
                    // Rejects the current month here too, because its first day is never after
                    // today.
                    if (!date.isAfter(LocalDate.now())) {
                        requireView().findViewById<MaskedEditText>(R.id.met_date).error = resources.getString(R.string.date_valid)
                        return false
                    } else {
                        requireView().findViewById<MaskedEditText>(R.id.met_date).error = null
                        return true
                    }
                } catch (e: DateTimeParseException) {
                    requireView().findViewById<MaskedEditText>(R.id.met_date).error = resources.getString(R.string.date_valid)
                    return false
                }

            }
        } else {
            return false
        }
    }

    /**
     * Returns null while detached; otherwise it assumes the host is an AppCompatActivity.
     */
    override fun getViewActivity(): AppCompatActivity? {
        if (activity == null) {
            return null
        }
        return activity as AppCompatActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered with this fragment as owner, so the callback is removed when the fragment is
        // destroyed.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                findNavController().popBackStack()
                bnvVisibilityListener?.showBnv()
            }
        }

        // If there is no activity yet, back presses are not intercepted by this fragment.
        getViewActivity()?.onBackPressedDispatcher?.addCallback(this, callback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_card, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Called from both onPause and onDestroy so the keyboard does not stay open after leaving
        // the screen.
        hideKeyboard()
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard()
    }

    /**
     * Hides the soft keyboard.
     */
    private fun hideKeyboard() {
        val imm = getViewActivity()?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden from whichever view currently has focus. If nothing is focused,
        // nothing happens.
        val view = getViewActivity()?.currentFocus
        if (view != null) {
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Initializes the UI.
     */
    private fun initUI() {
        // All wiring is skipped if the fragment has no activity.
        getViewActivity()?.let { activity ->

            requireView().findViewById<Toolbar>(R.id.toolbar_header).setNavigationOnClickListener {
                findNavController().popBackStack()
                bnvVisibilityListener?.showBnv()
            }

            // The same watcher is on both fields, so editing either one re-evaluates the whole
            // form.
            val textChang = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // The card type is re-detected on every change so that its frontResource icon
                    // follows the digits typed.
                    val cardType = CardType.forCardNumber((requireView().findViewById<MaskedEditText>(R.id.met_card_number)).rawText)
                    (requireView().findViewById<MaskedEditText>(R.id.met_card_number)).setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(cardType.frontResource), null, null, null)
                    // The button stays disabled, at half alpha, unless the length matches, the
                    // number validates and the date is valid.
                    if (cardType.maxCardLength == requireView().findViewById<MaskedEditText>(R.id.met_card_number).rawText.length) {
                        if (cardType.validate(requireView().findViewById<MaskedEditText>(R.id.met_card_number).rawText)) {

                            // Checking the date here also sets or clears the date field's error
                            // while the user is still typing the number.
                            if (checkValidDate()) {
                                requireView().findViewById<AppCompatButton>(R.id.btn_add).isEnabled = true
                                requireView().findViewById<AppCompatButton>(R.id.btn_add).alpha = 1f
                            } else {
                                requireView().findViewById<AppCompatButton>(R.id.btn_add).isEnabled = false
                                requireView().findViewById<AppCompatButton>(R.id.btn_add).alpha = 0.5f
                            }
                        } else {
                            requireView().findViewById<AppCompatButton>(R.id.btn_add).isEnabled = false
                            requireView().findViewById<AppCompatButton>(R.id.btn_add).alpha = 0.5f
                        }
                    } else {
                        requireView().findViewById<AppCompatButton>(R.id.btn_add).isEnabled = false
                        requireView().findViewById<AppCompatButton>(R.id.btn_add).alpha = 0.5f
                    }
                }

                override fun afterTextChanged(s: Editable) {}
            }

            // Posting delays the focus request and showSoftInput until the view is attached, when
            // the keyboard can open.
            requireView().findViewById<MaskedEditText>(R.id.met_card_number).post {
                requireView().findViewById<MaskedEditText>(R.id.met_card_number).requestFocus()
                val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(requireView().findViewById<MaskedEditText>(R.id.met_card_number), InputMethodManager.SHOW_IMPLICIT)

            }
            requireView().findViewById<MaskedEditText>(R.id.met_date).addTextChangedListener(textChang)
            requireView().findViewById<MaskedEditText>(R.id.met_card_number).addTextChangedListener(textChang)
            requireView().findViewById<AppCompatButton>(R.id.btn_add).setOnClickListener {
                // Both values are raw text, meaning the digits without the mask characters.
                val fields: HashMap<String, String> = HashMap()
                fields["card"] = requireView().findViewById<MaskedEditText>(R.id.met_card_number).rawText
                fields["card_exp_date"] = requireView().findViewById<MaskedEditText>(R.id.met_date).rawText


                try {
                    val jn = encryptRequest(fields)
                    // A missing or empty stored list starts a new array with this card as its only
                    // element.
                    val cardsString = Utils.getPreferencesString(activity, "cards_list")
                    if (cardsString == null || cardsString.isEmpty()) {
                        val jrPay = JsonArray()
                        jrPay.add(jn)
                        Utils.savePreferencesString(activity, "cards_list", jrPay.toString())
                    } else {
                        // If the stored text is not a JSON array, the cast throws; the exception
                        // is caught and the card is not saved.
                        val cardsArray = JsonParser().parse(cardsString) as JsonArray
                        cardsArray.add(jn)
                        Utils.savePreferencesString(activity, "cards_list", cardsArray.toString())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Navigation back happens whether or not saving succeeded.
                findNavController().popBackStack()
                bnvVisibilityListener?.showBnv()
            }

            requireView().findViewById<MaskedEditText>(R.id.met_card_number).onFocusChangeListener = onFocusChangeListener

            requireView().findViewById<MaskedEditText>(R.id.met_date).onFocusChangeListener = onFocusChangeListener

            // Focus is requested at once as well as in the posted block, which also opens the
            // keyboard.
            requireView().findViewById<MaskedEditText>(R.id.met_card_number).requestFocus()
        }

    }

    /**
     * initUI needs requireView, so it runs only after the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    /**
     * The progress and error hooks from BaseFragment have empty bodies, so this screen shows no
     * progress or error UI through them.
     */
    override fun showProgress() {

    }

    override fun hideProgress() {

    }

    override fun showError(message: String) {

    }


}
