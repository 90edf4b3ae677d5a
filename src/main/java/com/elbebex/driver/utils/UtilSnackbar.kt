package com.elbebex.driver.utils

import android.app.Activity
import android.graphics.Color
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.elbebex.driver.R
import com.google.android.material.snackbar.Snackbar

/**
 * Long snackbars with white text on a background colour per kind. A null view (for example a
 * detached fragment's activity) shows nothing; a null message shows empty text.
 */
object UtilSnackbar {

    fun showError(view: View?, message: String?) {
        show(view, message, R.color.red)
    }

    fun showSuccess(view: View?, message: String?) {
        show(view, message, R.color.green)
    }

    fun showInfo(view: View?, message: String?) {
        show(view, message, R.color.colorPrimary)
    }

    fun showWarning(view: View?, message: String?) {
        show(view, message, R.color.orange)
    }

    /**
     * The "no internet connection" message, shown where a request is skipped while offline.
     */
    fun showSnakbarTypeThree(view: View?, activity: Activity?) {
        if (view == null) return
        val context = activity ?: view.context
        show(view, context.getString(R.string.no_internet_connection), R.color.colorPrimary)
    }

    private fun show(view: View?, message: String?, @ColorRes background: Int) {
        if (view == null) return
        val snackbar = Snackbar.make(view, message ?: "", Snackbar.LENGTH_LONG)
        snackbar.setBackgroundTint(ContextCompat.getColor(view.context, background))
        snackbar.setTextColor(Color.WHITE)
        snackbar.show()
    }
}
