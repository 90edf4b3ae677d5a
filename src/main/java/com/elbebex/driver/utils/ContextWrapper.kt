/*
 * Applies a language to a Context and remembers it in the default shared preferences under
 * "language". setLocale picks the stored language, or the device language ("ar", else "en") when
 * none is stored; setNewLocale takes an explicit one. Both go through updateResources, which saves
 * the language, makes it the process default Locale, and returns a context using it. On API 24+
 * that is a new configuration context; before that, the same context with its resources changed in
 * place. getLanguage and getLocale read back the stored code and the context's primary locale.
 */
package com.elbebex.driver.utils

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.util.Log

import androidx.preference.PreferenceManager

import java.util.Locale

object ContextWrapper {

    val TAG = ContextWrapper::class.java.simpleName

    private fun getPersistedData(context: Context, defaultLanguage: String): String? {
        return getValueInDefaultPreference(context, defaultLanguage)
    }

    private fun setValueInDefaultPreference(context: Context, value: String) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        sharedPreferences.edit().putString("language", value).apply()
    }

    private fun getValueInDefaultPreference(context: Context, defaultValue: String): String? {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPreferences.getString("language", defaultValue)
    }

    private fun persistLanguage(context: Context, language: String) {
        setValueInDefaultPreference(context, language)
    }

    private fun updateResources(context: Context, language: String): Context {
        Log.i(TAG, "updateResources:$language :$context")
        // Saving first means a later setLocale call restores this language instead of the device
        // one.
        persistLanguage(context, language)

        val locale: Locale = Locale.getDefault()
        val country = locale.country
        // The current default country is kept, so a default of en_EG with "ar" gives ar_EG.
        val newLocale = Locale(language, country)
        // The process-wide default changes here, so the next setLocale sees this language as the
        // device language.
        Locale.setDefault(newLocale)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            updateResources(context, newLocale)
        else
            updateResourcesLegacy(context, newLocale)

    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun updateResources(context: Context, newLocale: Locale): Context {
        val res = context.resources
        val configuration = res.configuration
        configuration.setLocale(newLocale)
        configuration.setLayoutDirection(newLocale)
        // Callers must use the returned context; only it carries the new locale and layout
        // direction.
        return context.createConfigurationContext(configuration)
    }

    private fun updateResourcesLegacy(context: Context, newLocale: Locale): Context {
        Log.i(TAG, "updateResourcesLegacy" + newLocale.language)
        Log.i(TAG, "updateResourcesLegacy2$newLocale")

        val res = context.resources
        val configuration = res.configuration
        configuration.locale = newLocale
        configuration.setLayoutDirection(newLocale)
        // The shared Resources are updated in place, so the original context is returned.
        res.updateConfiguration(configuration, res.displayMetrics)
        return context
    }

    fun getLanguage(context: Context): String {
        // "en" covers both a missing key and a stored null.
        return getValueInDefaultPreference(context, "en") ?: "en"
    }

    fun getLocale(context: Context): Locale {
        val config = context.resources.configuration
        Log.i(TAG, "getlocale:" + config.locale)

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            // The first entry of the locale list is the primary locale.
            config.locales.get(0)
        else
            config.locale
    }

    fun setLocale(context: Context): Context {
        var localeLang = Locale.getDefault().language

        // Only Arabic and English are supported; anything else falls back to English
        if (localeLang != "ar") localeLang = "en"
        // The device-based default applies only when nothing is stored; a French device with no
        // saved choice resolves to "en".
        var sorted = getPersistedData(context, localeLang)
        if (sorted == null) {
            sorted = "en"
        }

        Log.i(ContextWrapper.javaClass.simpleName, "setLocale:$sorted")
        return updateResources(context, sorted)
    }

    fun setNewLocale(context: Context, language: String): Context {
        return updateResources(context, language)
    }
}
