/*
 * Companion helpers for building JSON request bodies, getting a shareable URI for a file, and
 * loading an image from a URL into an ImageView with Glide.
 */
package com.elbebex.driver.utils

import android.content.Context
import android.net.Uri
import android.os.Build
import android.widget.ImageView

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.elbebex.driver.R

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class Utility {

    companion object {

        fun getRequest(reqString: String): RequestBody {
            // The body is sent as JSON; this media type string always parses, so the type is not
            // null.
            return reqString.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        }

        fun getUriFromFileProviders(
            context: Context,
            file: File
        ): Uri? {
            val uri: Uri?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(
                    context,
                    context.applicationContext
                        .packageName + ".provider", file
                )
            } else {
                uri = Uri.fromFile(file)
            }
            return uri
        }

        fun loadImage(imageView: ImageView?, url:String?) {
            // A null view or context loads nothing; the application context keeps the load from
            // depending on the view's activity.
            imageView?.context?.let {
                Glide.with(it.applicationContext)
                    .load(url)
                    .thumbnail(0.1f)
                    .placeholder(R.drawable.gallery_place)
                    .error(R.drawable.gallery_place)
                    .into(imageView)
            }

        }
    }
}
