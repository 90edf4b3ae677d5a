/*
 * Completion callback for one Firebase location write. It keeps the written fix so that the log
 * shows the exact coordinates sent, or a failure line, under the tag Firebase.
 */
package com.elbebex.driver.service

import android.location.Location
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class FirebaseLocationUpdateListener(private val location: Location) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful)
            Log.e("Firebase", "=================>Firebase location updated : ${location.latitude},${location.longitude}")
        else
            Log.e("Firebase", "Firebase location failed")
    }
}
