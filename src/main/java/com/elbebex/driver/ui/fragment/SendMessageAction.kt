/*
 * Sends a text chat message by writing all its fields to the realtime database in a single
 * updateChildren call, then updates the input row on the UI thread. The action is a function from
 * Unit to the write Task, so it can follow an earlier step and callers can chain on the returned
 * Task. On success the message box is cleared and the send button re-enabled; on failure only the
 * button is re-enabled and the error is shown.
 */
package com.elbebex.driver.ui.fragment

import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.R
import com.elbebex.driver.utils.Utils
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.ServerValue

internal class SendMessageAction(
    private val activity: AppCompatActivity,
    private val fragment: ChatFragment,
    private val message: String,
    private val type: String
) : (Unit) -> Task<Void> {
    override fun invoke(previousResult: Unit): Task<Void> {
        val postValues: MutableMap<String, Any> = HashMap<String, Any>()
        // push().key makes a new unique key on the client without writing anything, so each
        // message gets its own node under the order's id.
        val childUpdates = "//chat/" +
                (fragment.doRetriveModel().chatFragmentDomain().activeBidResponse.bid?.request?.orderId.toString()
                        + "/" + ElbeBexApplication.instance.getFirebaseDatabase()
                    .getReference().push().key)
        postValues[childUpdates + "/id"] =
            Utils.getPreferencesInt(activity, "driver_id").toString()
        postValues[childUpdates + "/msg"] = message
        postValues[childUpdates + "/type"] = type
        // Resolved to the server's time when the write is applied, not the device clock.
        postValues[childUpdates + "/timestamp"] = ServerValue.TIMESTAMP
        postValues[childUpdates + "/media_type"] = "text"
        postValues[childUpdates + "/url"] = ""
        postValues[childUpdates + "/message_type"] = 0
        return ElbeBexApplication.instance.getFirebaseDatabase().getReference()
            .updateChildren(postValues)
            .addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    if (task.isSuccessful) {
                        // The work is posted to the UI thread and checks for a destroyed view,
                        // because the callback can fire after the user has left the chat.
                        activity.runOnUiThread(object : Runnable {
                            override fun run() {
                                // Nothing to update once the chat screen's view is gone.
                                if (fragment.view == null) return
                                fragment.requireView().findViewById<EditText>(R.id.edtMessage).setText("")
                                val button: ImageView =
                                    fragment.requireView().findViewById(R.id.ivSend)


                                button.isEnabled = true
                            }
                        })
                    } else {
                        activity.runOnUiThread(object : Runnable {
                            override fun run() {
                                // Nothing to update once the chat screen's view is gone.
                                if (fragment.view == null) return
                                val button: ImageView =
                                    fragment.requireView().findViewById(R.id.ivSend)


                                button.isEnabled = true
                                // The failed text stays in the box, so the user can send it again.
                                fragment.showError(task.exception.toString())
                            }
                        })
                    }
                }
            })
    }


}
