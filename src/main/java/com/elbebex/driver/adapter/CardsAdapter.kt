/*
 * Shows saved payment cards, each row with a masked number, a logo for the card type detected from
 * the number, and a check mark when the card's isSelected flag is set. When isForSelect is true,
 * tapping a card reports its position to checkedListner. The adapter never changes isSelected
 * itself, so the caller must update the data and refresh the rows to move the check mark.
 */
package com.elbebex.driver.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.elbebex.driver.R
import com.elbebex.driver.responsemodel.CardsBean
import com.elbebex.driver.utils.CardType

import java.util.ArrayList

/**
 * A null data list shows zero rows, so the non-null assertion in onBindViewHolder is only reached
 * with a list.
 */
class CardsAdapter(var context: Context, var data: ArrayList<CardsBean>?, var isForSelect: Boolean, var checkedListner : (Int) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val card = data!![position]
        val cardNumber = card.cardNumber
        if (cardNumber!= null){
            // Masks all but the last four characters, e.g. "4111111111111111" shows as
            // "*****1111". Numbers of four characters or fewer are shown as they are.
            if (cardNumber.length > 4)
                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_card_number).text = "*****" + cardNumber.substring(cardNumber.length-4)
            else
                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_card_number).text = cardNumber
            // The logo follows the card type detected from the number. With a null number, both
            // text and logo are cleared.
            val cardType = CardType.forCardNumber(cardNumber)
            // The logo is the type's frontResource drawable, resolved through the context's
            // resources.
            holder.itemView.findViewById<AppCompatImageView>(R.id.iv_logo).setImageDrawable(context.resources.getDrawable(cardType.frontResource))
        } else {
            holder.itemView.findViewById<AppCompatTextView>(R.id.tv_card_number).text = ""
            holder.itemView.findViewById<AppCompatImageView>(R.id.iv_logo).setImageDrawable(null)
        }
        // Visibility is set both ways on each bind because rows are recycled, and a check mark
        // left from another card would otherwise stay visible.
        if (card.isSelected)
            holder.itemView.findViewById<AppCompatImageView>(R.id.iv_check).visibility = View.VISIBLE
        else
            holder.itemView.findViewById<AppCompatImageView>(R.id.iv_check).visibility = View.GONE

        // The click listener is only attached in select mode. The callback gets the position
        // captured at bind time.
        if (isForSelect) {
            holder.itemView.findViewById<ConstraintLayout>(R.id.cl_card).setOnClickListener {
                checkedListner(position)
            }
        }
    }


    /**
     * The row comes from recycler_card, which must contain the card number, logo, check mark and
     * cl_card views that onBindViewHolder looks up.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = mInflater.inflate(R.layout.recycler_card, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }
}
