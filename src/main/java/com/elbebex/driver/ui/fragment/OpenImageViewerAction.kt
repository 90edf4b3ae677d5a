/*
 * Opens a full-screen viewer for a single image URL, loading it with Glide and showing the gallery
 * placeholder while loading and on failure.
 */
package com.elbebex.driver.ui.fragment

import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.elbebex.driver.R
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.loader.ImageLoader

class OpenImageViewerAction(private val activity: AppCompatActivity) : (String) -> Unit {
    override fun invoke(s: String) {
        // The viewer takes a list, so the one URL is wrapped in a one-element list.
        val images: ArrayList<String> = ArrayList<String>()
        images.add(s)
        StfalconImageViewer.Builder<String>(
            activity,
            images,
            object : ImageLoader<String> {
                override fun loadImage(imageView: ImageView, image: String?) {
                    // Glide is bound to the activity, so loads follow its lifecycle.
                    Glide.with(activity).load(image)
                        .placeholder(R.drawable.gallery_place)
                        .error(R.drawable.gallery_place)
                        .into(imageView)
                }
            }).show()
    }
}
