package com.syvovel.dailysalesrecord.settings

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Keeps the language chosen in LanguageActivity and applies it to a context.
 */
class LocaleHelper {

    // The saved language code, else the device's
    fun getLanguage(context: Context): String {
        return context.getSharedPreferences("dailysales.locale", Context.MODE_PRIVATE)
            .getString("language", Locale.getDefault().language)!!
    }

    // The context set to the saved language
    fun onAttach(context: Context): Context {
        return setLocale(context, getLanguage(context))
    }

    /**
     * Saves the code and applies it to the context's configuration; the returned context carries
     * the language for an activity being attached.
     */
    fun setLocale(context: Context, language: String): Context {
        context.getSharedPreferences("dailysales.locale", Context.MODE_PRIVATE).edit().putString("language", language).apply()
        val locale = Locale(language)
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
        return context.createConfigurationContext(configuration)
    }
}
