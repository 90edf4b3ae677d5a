/*
 * Writes one text chat message to the database and then restores the chat input. Invoking it
 * builds a multi-path map under a fresh push key for the current order and sends it with one
 * updateChildren call. The completion listener then switches to the UI thread and re-enables the
 * send button, clearing the input on success or showing the error on failure.
 */
package com.elbebex.driver.ui.activity

import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.utils.Utils
import com.google.android.gms.tasks.Task
import com.google.firebase.database.ServerValue

/**
 * The message and type values are stored as given. The activity supplies preferences and the UI
 * thread, and chatActivity supplies the order and the views.
 */
class TextMessageWriter(
    val activity: AppCompatActivity,
    val chatActivity: ChatActivity,
    val message: String,
    val type: String
) : (Unit) -> Task<Void?> {
    override fun invoke(unit: Unit): Task<Void?> {

        val map = hashMapOf<String, Any>()
        // One new push key for all fields of this message
        val path = "//chat/" + chatActivity.currentBid()?.request?.orderId.toString() + "/" + ElbeBexApplication.instance.firebaseDatabase.reference.push().key
        map["$path/id"] =
            Utils.getPreferencesInt(activity, "driver_id").toString()

        map["$path/msg"] =
            message

        map["$path/type"] =
            type

        map["$path/timestamp"] =
            ServerValue.TIMESTAMP


        // A media_type of text and an empty url set this apart from image entries, which carry
        // image and a download URL.
        map["$path/media_type"] =
            "text"

        map["$path/url"] =
            ""

        map["$path/message_type"] =
            0

        // The same Task is returned with the listener attached, so callers can add their own
        // listeners to the write.
        return ElbeBexApplication.instance.firebaseDatabase
            .reference.updateChildren(map)
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    activity.runOnUiThread {
                        // The field is cleared only on success, so after a failure the typed text
                        // stays in place.
                        chatActivity.findViewById<EditText>(R.id.edtMessage).setText("")

                        chatActivity.findViewById<ImageView>(R.id.ivSend).isEnabled = true
                    }
                } else {
                    activity.runOnUiThread {
                        // The send button is re-enabled in both branches, so it does not stay
                        // disabled after a failed write.
                        chatActivity.findViewById<ImageView>(R.id.ivSend).isEnabled = true
                        chatActivity.showError("${it.exception}")
                    }
                }
            }
    }
}
