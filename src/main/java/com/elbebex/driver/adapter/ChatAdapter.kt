/*
 * Shows a chat history in a RecyclerView. Each message goes on the right when its id matches the
 * stored driver id and on the left otherwise, and it gets a text row or an image row according to
 * its media type. getItemViewType and onBindViewHolder each make this decision separately, and
 * onCreateViewHolder turns each resulting type into a layout and one of four inner holders, so all
 * three must agree or the casts in onBindViewHolder fail. The list arrives through setData, and
 * taps on images report the image url through imageClick.
 */
package com.elbebex.driver.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.elbebex.driver.R
import com.elbebex.driver.responsemodel.ChatData
import com.elbebex.driver.utils.Utils
import java.util.ArrayList
import kotlinx.android.extensions.LayoutContainer

/**
 * imageClick receives the url of an image tapped in either image holder. context is used for
 * inflation, preference reads, colors, drawables and Glide.
 */
class ChatAdapter(private val context: Context, var imageClick:(String) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val layoutInflater: LayoutInflater
    /**
     * This stays null until setData runs, and getItemCount then reports zero, so the positional
     * methods, which dereference it with !!, are not reached.
     */
    private var chatHistoryList: ArrayList<ChatData>? = null
    /**
     * The row type values 0 to 3 are the keys onCreateViewHolder switches on, and any other type
     * falls back to a left text row.
     */
    var ROW_TEXT_RIGHT = 0
        private set
    val ROW_TEXT_LEFT = 1
    val ROW_IMAGE_RIGHT = 2
    val ROW_IMAGE_LEFT = 3


    init {
        layoutInflater = LayoutInflater.from(context)
    }

    override fun getItemCount(): Int
    {
        return if (chatHistoryList == null) {
            0
        } else chatHistoryList!!.size
    }

    // Messages sent by the logged-in driver are shown on the right, all others on the left
    override fun getItemViewType(position: Int): Int {
        // The stored driver id is read as an Int on every call and turned into text before
        // comparing, so with driver id 42 a message whose id is "42" is placed on the right.
        return if (chatHistoryList!![position].id.equals(
                Utils.getPreferencesInt(
                    context,
                    "driver_id"
                ).toString()
            )
        ) {
            if (chatHistoryList!![position].media_type.equals("image")) {
                ROW_IMAGE_RIGHT
            } else {
                ROW_TEXT_RIGHT
            }

        } else {
            if (chatHistoryList!![position].id.equals(Utils.getPreferencesInt(
                    context,
                    "driver_id"
                ).toString())) {
                ROW_TEXT_LEFT
            } else {
                // For any other sender, an image row is used only when media_type is exactly
                // "image"; every other value gives a left text row.
                if (chatHistoryList!![position].media_type.equals("image")) {
                    ROW_IMAGE_LEFT
                } else {
                    ROW_TEXT_LEFT
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        // This repeats the placement test of getItemViewType so that each cast below matches the
        // holder created for this position; changing one without the other raises
        // ClassCastException.
        if (chatHistoryList!![position].id.equals(
                Utils.getPreferencesInt(
                    context,
                    "driver_id"
                ).toString()
            )
        )
        {
            if (chatHistoryList!![position].media_type.equals("image")) {
                (holder as RightImageHolder).bind(chatHistoryList!![position])
            }
            else
            {
                (holder as RightTextHolder).bind(chatHistoryList!![position])
            }
        }
        else
        {
            if (chatHistoryList!![position].id.equals(Utils.getPreferencesInt(
                    context,
                    "driver_id"
                ).toString())
            )
            {
                (holder as LeftTextHolder).bind(chatHistoryList!![position])
            }
            else
            {
                if (chatHistoryList!![position].media_type.equals("image")) {
                    (holder as LeftImageHolder).bind(chatHistoryList!![position])
                }
                else
                {
                    (holder as LeftTextHolder).bind(chatHistoryList!![position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        when(viewType)
        {
            ROW_TEXT_RIGHT -> {
                val view = layoutInflater.inflate(R.layout.chat_text_right_row, parent, false)
                return RightTextHolder(view)
            }
            ROW_TEXT_LEFT -> {
                val view = layoutInflater.inflate(R.layout.chat_text_left_row, parent, false)
                return LeftTextHolder(view)
            }
            ROW_IMAGE_RIGHT -> {
                val view = layoutInflater.inflate(R.layout.chat_image_right_row, parent, false)
                return RightImageHolder(view)
            }
            ROW_IMAGE_LEFT -> {
                val view = layoutInflater.inflate(R.layout.chat_image_left_row, parent, false)
                return LeftImageHolder(view)
            }
            else -> {
                // An unknown type still gets a usable row by reusing the left text layout and
                // holder.
                val view = layoutInflater.inflate(R.layout.chat_text_left_row, parent, false)
                return LeftTextHolder(view)
            }
        }
    }

    /**
     * containerView is nullable to satisfy LayoutContainer, but it is forced non-null when passed
     * to ViewHolder, so a null view throws during construction.
     */
    inner class LeftTextHolder(override val containerView: View?) :
        RecyclerView.ViewHolder(containerView!!), LayoutContainer {

        fun bind(chatData: ChatData) {

            containerView!!.findViewById<TextView>(R.id.tvMessageLeft).text = chatData.msg
            // The timestamp passes through toLong before Utils.setDate receives it as text, so
            // setDate sees a whole number; a null timestamp leaves the label's text null.
            containerView.findViewById<TextView>(R.id.tvLeftTime).text = chatData.timestamp?.toLong()?.let { Utils.setDate(it.toString()) }
            // Message types 1 and 3 get the gradient bubble with white text. Both branches set the
            // background and the color because a recycled row keeps the styling of the message it
            // showed before.
            if (chatData.message_type  == 1 || chatData.message_type  == 3) {
                containerView.findViewById<ConstraintLayout>(R.id.cl_text_bg_left).background = ContextCompat.getDrawable(context,R.drawable.chat_bg_gradient)
                containerView.findViewById<TextView>(R.id.tvMessageLeft).setTextColor(ContextCompat.getColor(context,R.color.white))
            } else {
                containerView.findViewById<ConstraintLayout>(R.id.cl_text_bg_left).background = ContextCompat.getDrawable(context,R.drawable.bg_chat_left)
                containerView.findViewById<TextView>(R.id.tvMessageLeft).setTextColor(ContextCompat.getColor(context,R.color.text_primary))
            }
        }
    }

    inner class LeftImageHolder(override val containerView: View?) :
        RecyclerView.ViewHolder(containerView!!), LayoutContainer {

        fun bind(chatData:ChatData)
        {
            // CenterCrop runs before RoundedCorners(15), so the corners are rounded on the cropped
            // bitmap; gallery_place is shown while loading and again if loading fails.
            Glide.with(context).load(chatData.url)
                .placeholder(R.drawable.gallery_place).error(R.drawable.gallery_place)
                .transform(CenterCrop(), RoundedCorners(15))
                .into(containerView!!.findViewById<ImageView>(R.id.ivImageLeft))
            containerView.findViewById<TextView>(R.id.tvLeftTime).text = chatData.timestamp?.toLong()?.let { Utils.setDate(it.toString()) }
            // The listener is replaced on every bind so that it captures the current message; url
            // must be non-null by the time of the tap because of !!.
            containerView.findViewById<ImageView>(R.id.ivImageLeft).setOnClickListener{
                imageClick.invoke(chatData.url!!)
            }
            // The spinner is shown only when showProgress equals 1. Any other value hides it with
            // GONE, which also clears a spinner left over from a recycled row.
            if (chatData.showProgress == 1)
            {
                containerView.findViewById<ProgressBar>(R.id.progressBarLeft).visibility = View.VISIBLE

            }
            else
            {
                containerView.findViewById<ProgressBar>(R.id.progressBarLeft).visibility = View.GONE
            }
        }
    }

    inner class RightTextHolder(override val containerView: View?) :
        RecyclerView.ViewHolder(containerView!!), LayoutContainer {

        /**
         * This mirrors LeftTextHolder but uses the right-side views and bg_chat_right as the
         * default bubble.
         */
        fun bind(chatData: ChatData) {

            containerView!!.findViewById<TextView>(R.id.tvMessageRight).text = chatData.msg
            containerView.findViewById<TextView>(R.id.tvRightTime).text = chatData.timestamp?.toLong()?.let { Utils.setDate(it.toString()) }
            if (chatData.message_type  == 1 || chatData.message_type  == 3) {
                containerView.findViewById<ConstraintLayout>(R.id.cl_text_bg_right).background = ContextCompat.getDrawable(context,R.drawable.chat_bg_gradient)
                containerView.findViewById<TextView>(R.id.tvMessageRight).setTextColor(ContextCompat.getColor(context,R.color.white))
            } else {
                containerView.findViewById<ConstraintLayout>(R.id.cl_text_bg_right).background = ContextCompat.getDrawable(context,R.drawable.bg_chat_right)
                containerView.findViewById<TextView>(R.id.tvMessageRight).setTextColor(ContextCompat.getColor(context,R.color.text_primary))
            }
        }
    }

    inner class RightImageHolder(override val containerView: View?) :
        RecyclerView.ViewHolder(containerView!!), LayoutContainer {

        /**
         * Loading, click and progress handling are the same as in LeftImageHolder, bound to the
         * right-side view ids.
         */
        fun bind(chatData:ChatData)
        {
            Glide.with(context).load(chatData.url)
                .placeholder(R.drawable.gallery_place).error(R.drawable.gallery_place)
                .transform(CenterCrop(), RoundedCorners(15))
                .into(containerView!!.findViewById<ImageView>(R.id.ivImageRight))
                containerView.findViewById<TextView>(R.id.tvRightTime).text = chatData.timestamp?.toLong()?.let { Utils.setDate(it.toString()) }
                containerView.findViewById<ImageView>(R.id.ivImageRight).setOnClickListener{
                    imageClick.invoke(chatData.url!!)
                }
            if (chatData.showProgress == 1)
            {
                containerView.findViewById<ProgressBar>(R.id.progressBarRight).visibility = View.VISIBLE

            }
            else
            {
                containerView.findViewById<ProgressBar>(R.id.progressBarRight).visibility = View.GONE
            }
        }
    }

    /**
     * This stores the caller's list itself rather than a copy and does not notify the adapter, so
     * the caller must call a notify method after setData or after changing the list.
     */
    fun setData(chatList: ArrayList<ChatData>) {
        this.chatHistoryList = chatList
    }

}
