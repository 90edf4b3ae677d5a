/*
 * Shows the saved cards as a selectable list and sends the chosen one back to the previous screen.
 * initUI builds an empty list and an adapter around it, and setData then fills that same list from
 * the "cards_list" preference, a JSON array, and refreshes the adapter. initUI must run first
 * because setData uses both lateinit fields. The "default_card" preference holds the selected
 * index: it is read to preselect a row, written when a row is picked, and posted in a
 * SelectCardEvent when the next button is pressed.
 */
package com.elbebex.driver.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.adapter.CardsAdapter
import com.elbebex.driver.base.BaseFragment
import com.elbebex.driver.events.SelectCardEvent
import com.elbebex.driver.responsemodel.CardsBean
import com.elbebex.driver.utils.EmptyRecyclerView
import com.elbebex.driver.utils.Utils
import com.google.gson.JsonArray
import com.google.gson.JsonParser

class CardsFragment : BaseFragment() {

    lateinit var cardsBeanList: ArrayList<CardsBean>
    lateinit var cardsAdapter: CardsAdapter

    /**
     * Returns null when the fragment is not attached; the cast throws if the host is not an
     * AppCompatActivity.
     */
    override fun getViewActivity(): AppCompatActivity? {
        return if (activity == null) null else activity as AppCompatActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cards, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
        setData()
    }

    override fun showProgress() {
    }

    override fun showError(message: String) {
    }

    override fun hideProgress() {
    }

    private fun initUI() {
       // With no activity attached nothing is set up, and setData returns at the same check, so
       // the unset lateinit fields are never read.
       val viewActivity=getViewActivity()?:return

        view?.findViewById<Toolbar>(R.id.toolbar_header)?.setNavigationOnClickListener { 
            findNavController().popBackStack()
        }

        cardsBeanList = ArrayList()

        // Selecting a card marks it as the only selected one and stores it as the default
        cardsAdapter = CardsAdapter(viewActivity, cardsBeanList, true, { position ->
            for (count in cardsBeanList.indices) {
                // For example, with three cards and position 1, only the second card stays
                // selected.
                cardsBeanList[count].isSelected = count == position
            }
            Utils.saveIntPreferences(viewActivity, "default_card", position)
            cardsAdapter.notifyDataSetChanged()
        })


        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = RecyclerView.VERTICAL
        view?.findViewById<EmptyRecyclerView>(R.id.recyclerView)?.layoutManager = layoutManager
        view?.findViewById<EmptyRecyclerView>(R.id.recyclerView)?.adapter = cardsAdapter
        // The sticky post keeps the event so that a subscriber registering after the back
        // navigation still receives the card index.
        view?.findViewById<AppCompatButton>(R.id.btn_next)?.setOnClickListener {
            findNavController().popBackStack()
            ElbeBexApplication.getInstance().eventBus
                .postSticky(SelectCardEvent(Utils.getPreferencesInt(viewActivity, "default_card").toInt()))
        }

    }

    private fun setData() {
       val viewActivity=getViewActivity()?:return

            val cardsObject = Utils.getPreferencesString(viewActivity, "cards_list")
            // A missing or empty preference shows the empty view and hides the next button instead
            // of parsing.
            if (cardsObject != null && cardsObject.isNotEmpty()) {
                view?.findViewById<AppCompatButton>(R.id.btn_next)?.visibility = View.VISIBLE
                // This cast sits outside the try, so a stored value that is not a JSON array
                // throws here.
                val jsonArray = JsonParser().parse(cardsObject) as JsonArray
                val selectedPosition = Utils.getPreferencesInt(viewActivity, "default_card").toInt()
                for ((count, i) in jsonArray.withIndex()) {
                    // An entry that fails to read or parse is skipped silently, so the list can be
                    // shorter than the array.
                    try {
                        val cardString = i.asString
                        val cardDetails = parseDetails(cardString)
                        // The card text is null if parseDetails gives null or has no "card" key.
                        val cardsBean = CardsBean(cardDetails?.get("card")?.asString, (count == selectedPosition))
                        cardsBeanList.add(cardsBean)
                    } catch (ex: Exception) {
                    }
                }
            } else {
                view?.findViewById<AppCompatButton>(R.id.btn_next)?.visibility = View.GONE
                view?.findViewById<EmptyRecyclerView>(R.id.recyclerView)?.setEmptyView(view?.findViewById<ConstraintLayout>(R.id.empty_view))
            }

            cardsAdapter.notifyDataSetChanged()

    }

}
