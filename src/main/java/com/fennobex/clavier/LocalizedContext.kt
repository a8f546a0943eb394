package com.fennobex.clavier

import android.content.Context
import android.content.res.Configuration
import com.fennobex.clavier.translation.Language

/**
 * Binds a language to a context so every string resolved through it comes back in that
 * language, whatever the device is set to.
 */
object LocalizedContext {
    fun wrap(base: Context, language: Language): Context {
        // Copying the configuration changes only the locale and leaves the base context untouched.
        val configuration = Configuration(base.resources.configuration).apply {
            setLocale(language.locale)
        }
        return base.createConfigurationContext(configuration)
    }
}
