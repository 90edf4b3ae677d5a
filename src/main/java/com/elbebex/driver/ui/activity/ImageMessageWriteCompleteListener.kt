/*
 * Receives the completion of the chat image entry's database write.
 */
package com.elbebex.driver.ui.activity

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class ImageMessageWriteCompleteListener : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        task.isSuccessful
    }
}
