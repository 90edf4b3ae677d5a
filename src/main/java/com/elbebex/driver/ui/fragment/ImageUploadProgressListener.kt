/*
 * Progress listener for storage uploads that reads the transferred and total byte counts from each
 * snapshot.
 */
package com.elbebex.driver.ui.fragment

import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.UploadTask

internal object ImageUploadProgressListener : OnProgressListener<UploadTask.TaskSnapshot> {
    override fun onProgress(snapshot: UploadTask.TaskSnapshot) {
        snapshot.bytesTransferred
        snapshot.totalByteCount
    }
}
