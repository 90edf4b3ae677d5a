/*
 * Moves an uploaded chat image from storage into the chat database. ImageUploadCompleteListener
 * receives the result of the storage upload. On success it asks the same storage reference for its
 * download URL and passes it to ImageDownloadUrlListener. ImageDownloadUrlListener builds one
 * multi-path map under //chat/<order id>/<data.key> inside a ThreadHelper chain and writes it with
 * a single updateChildren call. The entry key comes from the given ChatData rather than a new push
 * key.
 */
package com.elbebex.driver.ui.activity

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
import java.io.InputStream

/**
 * Writes the chat entry of an uploaded image once its download URL is known.
 */
class ImageDownloadUrlListener(
    val ref: StorageReference,
    val chatActivity: ChatActivity,
    val data: ChatData,
    val mRequest: ActiveBidResponse.Bid.Request,
    val mActivity: ChatActivity
) : OnSuccessListener<Uri> {
    override fun onSuccess(downloadUrl: Uri?) {
        downloadUrl.toString().let { uri ->
            ThreadHelper.newChain().onWorker {
                val map = hashMapOf<String, Any>()
                // Each key is the full path //chat/<order id>/<data.key>/<field>. If currentBid()
                // or its request is null, the order segment becomes the text null. The id field
                // holds the driver_id preference as text.
                map["${"//chat/" + chatActivity.currentBid()?.request?.orderId.toString() + "/" + data.key}/id"] =
                    Utils.getPreferencesInt(
                        chatActivity.viewActivity!!,
                        "driver_id"
                    ).toString()

                // The fixed text Attachment, an empty type, media_type image, message_type 0 and
                // the download URL together describe the entry as an image message.
                map["${"//chat/" + chatActivity.currentBid()?.request?.orderId.toString() + "/" + data.key}/msg"] =
                    "Attachment"

                map["${"//chat/" + chatActivity.currentBid()?.request?.orderId.toString() + "/" + data.key}/type"] =
                    ""

                map["${"//chat/" + chatActivity.currentBid()?.request?.orderId.toString() + "/" + data.key}/timestamp"] =
                    ServerValue.TIMESTAMP


                map["${"//chat/" + chatActivity.currentBid()?.request?.orderId.toString() + "/" + data.key}/media_type"] =
                    "image"



                map["${"//chat/" + chatActivity.currentBid()?.request?.orderId.toString() + "/" + data.key}/url"] =
                    uri

                map["${"//chat/" + chatActivity.currentBid()?.request?.orderId.toString() + "/" + data.key}/message_type"] =
                    0


                // The whole entry goes in one updateChildren call, so its fields are written
                // together. Errors from the chain go to ImageMessageWriteErrorCallback through
                // start.
                ElbeBexApplication.instance.firebaseDatabase
                    .reference.updateChildren(map)
                    .addOnCompleteListener(ImageMessageWriteCompleteListener())
            }.start { error ->
                ImageMessageWriteErrorCallback().invoke(error)
            }
        }
    }
}

class ImageUploadCompleteListener(
    val reference: StorageReference,
    val data: ChatData,
    val request: ActiveBidResponse.Bid.Request,
    val activity: ChatActivity,
    list: List<String>
) : OnCompleteListener<UploadTask.TaskSnapshot> {
    override fun onComplete(task: Task<UploadTask.TaskSnapshot>) {
        // On success the download URL is fetched from the same reference. On failure the exception
        // is shown as text, which reads null when the task carries no exception.
        if (task.isSuccessful) {
            reference.downloadUrl.addOnSuccessListener(ImageDownloadUrlListener(reference,activity,data,request,activity))
        } else {
            activity.showError("${task.exception}")
        }
    }
}
