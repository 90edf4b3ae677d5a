/*
 * Holds at most three image strings and shows them as tiles, followed by an add tile while there
 * is room for more. Clicks on a tile go to ImageChooser, whose implementer picks or removes images
 * and then calls addImages or removeImage. Those methods change the list and notify the view.
 * Extra picks beyond the free slots are dropped.
 */
package com.elbebex.driver.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.elbebex.driver.R
import com.elbebex.driver.utils.Utility

import kotlinx.android.synthetic.main.item_image.view.*

class ImageAdapter(val imageChooser: ImageChooser) : RecyclerView.Adapter<ImageAdapter.ImageHolder>() {
    companion object {
        /**
         * This is both the image limit and the number of tiles shown once the list is full.
         */
        const val DEFULT_IMAGE_NUMBER = 3
    }

    private val imageList = ArrayList<String>()
    fun addImages(images: List<String>) {


        Log.i("Image Pick", "1.existing size" + imageList.size)
        // With 1 image held and 4 picked, availableSize is 2, so only the first 2 are added. With
        // a full list it is 0 and nothing is added.
        val availableSize = DEFULT_IMAGE_NUMBER - imageList.size
        val filterList: List<String>?
        filterList = if (availableSize >= images.size) {
            images.subList(0, images.size)
        } else {
            images.subList(0, availableSize)
        }
        imageList.addAll(filterList)
        Log.i("Image Pick", "2. existing size" + imageList.size)

        notifyDataSetChanged()
    }

    fun getImages(): List<String> {
        // filter returns a new list, so callers cannot change imageList through the result.
        return imageList.filter { c -> c != null }
    }

    override fun getItemCount(): Int {
        // Two images give 3 tiles, the last one being the add tile. Three images also give 3
        // tiles, but with no add tile.
        return if (imageList.size < DEFULT_IMAGE_NUMBER)
            imageList.size + 1
        else
            DEFULT_IMAGE_NUMBER
    }

    inner class ImageHolder(val view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.iv_add_image.setOnClickListener {
                imageChooser.onImageChoose()
            }
            view.img_remove.setOnClickListener {
                // adapterPosition is read at click time, so it follows the row after earlier
                // removals have shifted it.
                imageChooser.onRemoveImage(adapterPosition)
            }
        }

        /**
         * A null value means this tile is the add tile. Every view's visibility is set on each
         * bind, because recycled holders may have shown the other state.
         */
        fun bindTo(url: String?) {
            Log.i("Image Pick", "bindTo" + url)
            if (url != null) {
                view.iv_image.visibility = View.VISIBLE
                view.iv_add_image.visibility = View.GONE
                view.img_remove.visibility = View.VISIBLE
                view.iv_image?.let {
                    it.isClickable = false
                    Utility.loadImage(it, url)
                }
            } else {
                view.iv_image.visibility = View.GONE
                view.iv_add_image.visibility = View.VISIBLE
                view.img_remove.visibility = View.GONE
            }
        }
    }

    interface ImageChooser {
        fun onImageChoose()
        fun onRemoveImage(pos: Int)
    }


    fun removeImage(pos: Int) {
        // A full list shows no add tile; removing from it brings the tile back at the end.
        val wasFull = imageList.size == DEFULT_IMAGE_NUMBER
        imageList.removeAt(pos)
        notifyItemRemoved(pos)
        if (wasFull) notifyItemInserted(DEFULT_IMAGE_NUMBER - 1)
    }

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        // Positions past the last image bind null and become the add tile.
        holder.bindTo(if (position < imageList.size) imageList[position] else null)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {

        return ImageHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_image, parent, false))
    }
}
