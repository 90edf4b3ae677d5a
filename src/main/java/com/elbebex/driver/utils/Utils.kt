package com.elbebex.driver.utils

import android.content.Context
import android.content.SharedPreferences
import com.elbebex.driver.service.MyLocationService
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Session preferences, the location service switch and date formatting.
 *
 * Everything is kept in one private preferences file, so clearPreferences drops the whole session
 * (driver_id, user_token, cards_list, ...). The chosen language lives in the default preferences
 * (ContextWrapper) and survives a logout. A null context reads as "absent" and writes nothing.
 */
object Utils {

    private const val PREFERENCES_NAME = "elbebex_driver"

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Integer-like values (driver_id, default_card) are stored as Long; -1L when absent.
     */
    fun getPreferencesInt(context: Context?, key: String): Long {
        if (context == null) return -1L
        return preferences(context).getLong(key, -1L)
    }

    fun saveIntPreferences(context: Context?, key: String, value: Long) {
        if (context == null) return
        preferences(context).edit().putLong(key, value).apply()
    }

    /**
     * Stored as Long too, so getPreferencesInt reads it back.
     */
    fun saveIntPreferences(context: Context?, key: String, value: Int) {
        saveIntPreferences(context, key, value.toLong())
    }

    fun getPreferencesString(context: Context?, key: String): String? {
        if (context == null) return null
        return preferences(context).getString(key, null)
    }

    fun savePreferencesString(context: Context?, key: String, value: String?) {
        if (context == null) return
        preferences(context).edit().putString(key, value).apply()
    }

    fun getPreferencesBoolean(context: Context?, key: String): Boolean {
        if (context == null) return false
        return preferences(context).getBoolean(key, false)
    }

    fun savePreferencesBoolean(context: Context?, key: String, value: Boolean) {
        if (context == null) return
        preferences(context).edit().putBoolean(key, value).apply()
    }

    /**
     * Logout: removes every stored session value. The language choice is kept.
     */
    fun clearPreferences(context: Context?) {
        if (context == null) return
        preferences(context).edit().clear().apply()
    }

    fun startService(context: Context?) {
        if (context == null) return
        MyLocationService.startMyLocationService(context)
    }

    fun stopService(context: Context?) {
        if (context == null) return
        MyLocationService.stopMyLocationService(context)
    }

    /**
     * Epoch milliseconds as text (a chat message's server timestamp) to a short time such as
     * "04:05 PM"; "" when the text is not a number.
     */
    fun setDate(millis: String): String {
        val time = millis.trim().toLongOrNull() ?: return ""
        return SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(time))
    }

    /**
     * A server date "yyyy-MM-dd HH:mm:ss" to "dd MMM yyyy"; other text is returned unchanged.
     */
    fun convertDateTimeToDisplay(dateTime: String): String {
        return try {
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(dateTime)
                ?: return dateTime
            SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(date)
        } catch (e: ParseException) {
            dateTime
        }
    }
}
