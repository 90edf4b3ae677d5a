/*
 * Shows the driver's account balance and a list of saved cards, and opens the recharge, payment
 * and add-card screens. Once the view exists, onViewCreated builds the repository, starts an
 * asynchronous balance request, wires up the list and buttons, and then fills the list from the
 * stored cards. The list and its adapter share one ArrayList: setData appends to it and then
 * notifies the adapter, so initUI must run first. Pressing back finishes the whole host activity
 * rather than going back in the navigation stack.
 */
package com.elbebex.driver.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elbebex.driver.R
import com.elbebex.driver.adapter.CardsAdapter
import com.elbebex.driver.base.BaseFragment
import com.elbebex.driver.responsemodel.CardsBean
import com.elbebex.driver.retrofit.ApiRepository
import com.elbebex.driver.retrofit.RestApiImpl
import com.elbebex.driver.utils.ConnectivityReviever
import com.elbebex.driver.utils.UtilSnackbar
import com.elbebex.driver.utils.Utils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import org.json.JSONObject
import kotlin.math.abs

class CardPaymentFragment : BaseFragment() {

/**
 * Assigned in onViewCreated before getBalance runs, because getBalance uses it.
 */
lateinit var repository: ApiRepository
    lateinit var cardsAdapter: CardsAdapter
    /**
     * Passed to cardsAdapter by reference, so items added here appear only after a notify call.
     */
    lateinit var cardsBeanList: ArrayList<CardsBean>

    /**
     * Returns null while the fragment is detached, so callers can stop early instead of having
     * requireActivity throw.
     */
    override fun getViewActivity(): AppCompatActivity? {
        return if (activity == null) {
            null
        } else requireActivity() as AppCompatActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back press closes the host activity
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                requireActivity().finish()
            }
        }
        // The callback is tied to this fragment's lifecycle, so it only handles back while the
        // fragment is started and is removed when the fragment is destroyed.
        getViewActivity()?.onBackPressedDispatcher?.addCallback(this,callback)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_card_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The non-null assertion relies on the fragment being attached once its view exists.
        repository = RestApiImpl(getViewActivity()!!)
        getBalance()
        initUI()
        // Must follow initUI, which creates the list and adapter that setData fills.
        setData()
    }

    private fun getBalance() {
        val context = getViewActivity()
        // With no host or no network, no request is sent and tv_balance keeps its current text.
        if (context != null && ConnectivityReviever.isNetworkConnected(context)) {

            val inputObject = JSONObject()
            inputObject.put("driver_id", Utils.getPreferencesInt(context, "driver_id"))

            repository.getBalance(inputObject, { balanceResponse ->
                // The screen may have been left while the request ran.
                if (view == null) return@getBalance
                // A null response or any outputCode other than 1 shows a balance of 0.
                if (balanceResponse != null && balanceResponse.outputCode == 1) {
                    val balanceStr = balanceResponse.body?.balance
                    if (balanceStr.isNullOrEmpty()) {
                        requireView().findViewById<TextView>(R.id.tv_balance).text =
                            "0"

                    } else {
                        // Example: "-12.5" shows 12.5 in green, "30" shows 30.0 in red, and "0"
                        // shows 0.0 in green, because only values above zero take the red branch.
                        val balance = balanceStr.toDouble()
                        // Positive balance in red, otherwise its absolute value in green
                        if (balance > 0) {
                            requireView().findViewById<TextView>(R.id.tv_balance)
                                .setTextColor(
                                    resources.getColor(R.color.indian_red)
                                )
                            requireView().findViewById<TextView>(R.id.tv_balance).text =
                                balance.toString()
                        } else {
                            requireView().findViewById<TextView>(R.id.tv_balance)
                                .setTextColor(resources.getColor(R.color.forest_green))
                            requireView().findViewById<TextView>(R.id.tv_balance).text =
                                abs(balance).toString()
                        }
                    }


                } else {
                    requireView().findViewById<TextView>(R.id.tv_balance).text =
                        "0"
                }
            }, {
                // Failure path: the error's message, when it has one, goes to showError as a
                // snackbar.
                it!!.message?.let { message -> showError(message) }
            })
        }
    }

    private fun initUI() {
        val context =
            getViewActivity() ?: return
        // A new empty list is made each time the view is created, so running setData again does
        // not duplicate cards from an earlier view.
        cardsBeanList = ArrayList()
        cardsAdapter =
            CardsAdapter(context, cardsBeanList, false) {

            }
        val linearLayoutManager = LinearLayoutManager(requireActivity())
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = cardsAdapter
        // The list is still empty here; setData adds the stored cards and notifies the adapter
        // again.
        cardsAdapter.notifyDataSetChanged()
        // Each click handler navigates first and then calls hideBnv on bnvVisibilityListener when
        // one is set.
        requireView().findViewById<CardView>(R.id.cv_pay_card).setOnClickListener {
            findNavController().navigate(
                CardPaymentFragmentDirections.actionCardPaymentFragmentToRechargeFragment()
            )
            bnvVisibilityListener?.hideBnv()
        }

        requireView().findViewById<CardView>(R.id.cv_pay_charge_card).setOnClickListener {
            findNavController().navigate(
                CardPaymentFragmentDirections.actionCardPaymentFragmentToPaymentFragment()
            )
            bnvVisibilityListener?.hideBnv()
        }

        // The floating button and the add-new-card row both open the same add-card destination.
        requireView().findViewById<FloatingActionButton>(R.id.fcb_add_card).setOnClickListener {
            findNavController().navigate(
                CardPaymentFragmentDirections.actionCardPaymentFragmentToAddCardFragment()
            )
            bnvVisibilityListener?.hideBnv()
        }

        requireView().findViewById<ConstraintLayout>(R.id.cl_add_new_card).setOnClickListener {
            findNavController().navigate(
                CardPaymentFragmentDirections.actionCardPaymentFragmentToAddCardFragment()
            )
            bnvVisibilityListener?.hideBnv()
        }
    }

    private fun setData() {
        val context =
            getViewActivity() ?: return
        // cards_list holds a JSON array of strings; each string goes to parseDetails, and the card
        // field of the result becomes one CardsBean.
        val cardListStr = Utils.getPreferencesString(context, "cards_list")
        if (cardListStr != null && cardListStr.isNotEmpty()) {
            val jArray: JsonArray =
                JsonParser().parse(cardListStr) as JsonArray
            for (anArray in jArray) {
                // Errors are caught for each element separately, so a bad entry is skipped and the
                // rest still load.
                try {
                    if (anArray != null) {
                        val cardDetailsJsonObject =
                            parseDetails(anArray.asString)
                        val cardBean = CardsBean(
                            cardDetailsJsonObject?.get("card")?.asString
                        )
                        cardsBeanList.add(cardBean)
                    }
                } catch (e: Exception) {

                }
            }
        }
        // Runs even when nothing was stored, leaving the list empty.
        cardsAdapter.notifyDataSetChanged()
    }

    override fun showError(message: String) {
        // The snackbar is attached to the host activity's root content view.
        UtilSnackbar.showError(getViewActivity()?.findViewById(android.R.id.content), message)
    }

    override fun showProgress() {
    }

    override fun hideProgress() {
    }

}
