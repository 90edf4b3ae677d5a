package com.elbebex.driver.utils

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ProgressBar

/**
 * The blocking progress dialog. One instance is shared app-wide (ElbeBexApplication.loader), so
 * at most one dialog is up at a time: show for another activity moves it there, and hide takes
 * it down whichever activity it was shown for. Calls from a background thread are moved to the
 * main thread; a finishing or destroyed activity is ignored by show.
 */
class Loading {

    private var dialog: Dialog? = null
    private var owner: Activity? = null

    fun show(activity: Activity) {
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            if (dialog?.isShowing == true && owner === activity) return@runOnUiThread
            dismiss()
            val progress = Dialog(activity)
            progress.requestWindowFeature(Window.FEATURE_NO_TITLE)
            progress.setContentView(ProgressBar(activity))
            progress.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            progress.setCancelable(false)
            progress.setCanceledOnTouchOutside(false)
            try {
                progress.show()
                dialog = progress
                owner = activity
            } catch (e: RuntimeException) {
                // The window went away between the check and show (e.g. BadTokenException).
                e.printStackTrace()
            }
        }
    }

    fun hide(activity: Activity) {
        activity.runOnUiThread { dismiss() }
    }

    private fun dismiss() {
        val current = dialog
        dialog = null
        owner = null
        if (current != null && current.isShowing) {
            try {
                current.dismiss()
            } catch (e: IllegalArgumentException) {
                // The owning activity's window is already gone.
                e.printStackTrace()
            }
        }
    }
}
