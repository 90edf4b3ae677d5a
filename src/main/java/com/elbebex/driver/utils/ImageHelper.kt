package com.elbebex.driver.utils

import android.app.Activity
import android.os.Environment
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ImageHelper {

    /**
     * A new, empty jpg file for the camera to write into, under the app's external Pictures
     * directory (no storage permission needed). The file is shared with the camera through the
     * FileProvider "<package>.provider", so res/xml/provider_paths must cover it:
     * `<external-files-path name="pictures" path="Pictures" />`. Throws IOException when external
     * storage is unavailable or the file cannot be created.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createImageFile(activity: Activity): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            ?: throw IOException("External storage is not available")
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            throw IOException("Cannot create $storageDir")
        }
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)
    }
}
