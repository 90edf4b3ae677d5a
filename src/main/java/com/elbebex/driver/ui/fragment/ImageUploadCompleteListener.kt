/*
 * Once an image upload finishes, fetches the stored file's download URL and writes a chat message
 * pointing at it into the realtime database. The download-URL lookup runs first; its success
 * callback starts a worker chain that builds one flat map of child paths and submits it with
 * updateChildren, which hands completion to ImageMessageWriteCompleteListener and worker errors to
 * ImageMessageErrorLogger. A failed upload skips all of this and shows the task's exception
 * through the fragment.
 */
package com.elbebex.driver.ui.fragment

import android.net.Uri
import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.responsemodel.ActiveBidResponse
import com.elbebex.driver.responsemodel.ChatData
import com.elbebex.driver.utils.ThreadHelper
import com.elbebex.driver.utils.Utils
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.ServerValue
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import java.io.File

internal class ImageUploadCompleteListener(
    private val reference: StorageReference,
    private val data: ChatData,
    private val request: ActiveBidResponse.Bid.Request?,
    private val fragment: ChatFragment,
    list: List<File?>
) : OnCompleteListener<UploadTask.TaskSnapshot> {
    override fun onComplete(task: Task<UploadTask.TaskSnapshot>) {
        if (task.isSuccessful) {
            reference.downloadUrl.addOnSuccessListener(object : OnSuccessListener<Uri?> {
                override fun onSuccess(uri: Uri?) {
                    ThreadHelper.newChain()
                        .onWorker {

                            val postValues: MutableMap<String, Any> = HashMap<String, Any>()
                            // The message node sits under the active order's id and is keyed by
                            // data.key, so the entry lands at chat/orderId/key.
                            val childUpdates = "//chat/" +
                                    (fragment.doRetriveModel().chatFragmentDomain().activeBidResponse.bid?.request?.orderId.toString()
                                            + "/" + data.key)
                            // The !! throws inside the worker if the fragment has no activity by
                            // now, and that error goes to the logger.
                            postValues[childUpdates + "/id"] =
                                Utils.getPreferencesInt(fragment.viewActivity!!, "driver_id").toString()
                            postValues[childUpdates + "/msg"] = "Attachment"
                            postValues[childUpdates + "/type"] = ""
                            // The server fills in its own clock value when the write is applied,
                            // not the device time.
                            postValues[childUpdates + "/timestamp"] = ServerValue.TIMESTAMP
                            postValues[childUpdates + "/media_type"] = "image"
                            postValues[childUpdates + "/url"] = uri.toString()
                            postValues[childUpdates + "/message_type"] = 0
                            // All fields go out in one updateChildren call, so the message node is
                            // written as a whole or not at all.
                            ElbeBexApplication.instance.getFirebaseDatabase().getReference()
                                .updateChildren(postValues).addOnCompleteListener(ImageMessageWriteCompleteListener)
                        }
                        .start(null, ImageMessageErrorLogger)

                }
            })
        } else {
            fragment.showError(task.exception.toString())
        }
    }
}
