/*
 * Shows the clicked image path on its own in a StfalconImageViewer, whose loader draws it into the
 * viewer's ImageView with Glide.
 */
package com.elbebex.driver.ui.activity

import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.elbebex.driver.R
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.loader.ImageLoader

/**
 * Opens a full screen viewer for the clicked chat image.
 */
class ChatImageClickListener(
    val activity: AppCompatActivity
) : (String) -> Unit {
    override fun invoke(imagePath: String) {
        // The viewer gets a one-item list, so only the clicked image can be shown and there is
        // nothing to swipe to.
        StfalconImageViewer.Builder(activity, arrayListOf(imagePath), object : ImageLoader<String> {
            override fun loadImage(view: ImageView, image: String) {
                // The gallery placeholder is shown both while the image loads and when loading
                // fails.
                Glide.with(activity).load(image).placeholder(R.drawable.gallery_place)
                    .error(R.drawable.gallery_place).into(view)
            }
        }).show()
    }
}
