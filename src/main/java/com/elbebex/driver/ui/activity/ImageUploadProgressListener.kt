/*
 * Upload progress callback that reads the transferred and total byte counts and discards them.
 */
package com.elbebex.driver.ui.activity

import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.UploadTask

class ImageUploadProgressListener : OnProgressListener<UploadTask.TaskSnapshot> {
    override fun onProgress(snapshot: UploadTask.TaskSnapshot) {
        snapshot.bytesTransferred
        snapshot.totalByteCount
    }
}
