package com.elbebex.driver.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

/**
 * Turns a picked image's Uri into a path of a file the app can read.
 */
class FilePathUtils(context: Context) {

    private val context: Context = context.applicationContext ?: context

    /**
     * A file:// Uri gives its path. Any other Uri (content:// from the gallery or a document
     * provider) is copied into the app's cache directory and the copy's path is returned, so the
     * result can always be opened as a File. "" when the content cannot be read.
     */
    fun getPath(uri: Uri): String {
        if (ContentResolver.SCHEME_FILE == uri.scheme) {
            return uri.path ?: ""
        }
        return try {
            copyToCache(uri)?.absolutePath ?: ""
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        } catch (e: SecurityException) {
            e.printStackTrace()
            ""
        }
    }

    private fun copyToCache(uri: Uri): File? {
        val input = context.contentResolver.openInputStream(uri) ?: return null
        val directory = File(context.cacheDir, "picked_images")
        if (!directory.exists()) {
            directory.mkdirs()
        }
        val file = File(directory, UUID.randomUUID().toString() + extensionOf(uri))
        input.use { source ->
            FileOutputStream(file).use { target -> source.copyTo(target) }
        }
        return file
    }

    /**
     * The extension (with its dot) from the content's MIME type, else from its display name.
     */
    private fun extensionOf(uri: Uri): String {
        val mimeType = context.contentResolver.getType(uri)
        val fromMime = mimeType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        if (!fromMime.isNullOrEmpty()) {
            return ".$fromMime"
        }
        return getExtension(displayName(uri) ?: uri.toString())
    }

    private fun displayName(uri: Uri): String? {
        return try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null
                }
        } catch (e: RuntimeException) {
            null
        }
    }

    companion object {
        /**
         * The extension of the last path segment with its dot, e.g. ".jpg" for
         * "file:///data/x/image.jpg"; "" when there is none.
         */
        @JvmStatic
        fun getExtension(path: String): String {
            val name = path.substringBefore('?').substringBefore('#').substringAfterLast('/')
            val dot = name.lastIndexOf('.')
            return if (dot < 0 || dot == name.length - 1) "" else name.substring(dot)
        }
    }
}
