/*
 * Completion listener attached to the database write that records an uploaded image as a chat
 * message.
 */
package com.elbebex.driver.ui.fragment

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal object ImageMessageWriteCompleteListener : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {

        } else {

        }
    }
}
