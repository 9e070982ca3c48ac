package app.host

import android.content.res.Configuration
import app.locale.Localizer
import app.startup.LocaleLoadTask
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import java.io.InputStream
import java.util.Locale

/**
 * Loads the locale dictionaries (the raw JSON resources locale_en and locale) into the Localizer,
 * and loads them again when the device's language changes.
 */
class LocaleController {
    private var locale: Locale = Locale.getDefault()

    init {
        setDefaultLocale()
    }

    // The device's own locale, which the Localizer's country and language checks read.
    private fun setDefaultLocale() {
        Localizer.defaultLocale = Localizer.makeLocale(locale.language, locale.country)
    }

    fun load(input: InputStream, localeId: String) {
        val text = input.use { it.reader(Charsets.UTF_8).readText() }
        Localizer.loadTranslations(localeId, Json.parseToJsonElement(text).jsonObject)
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        val newLocale = newConfig.locales[0]
        if (newLocale == locale) return
        locale = newLocale
        setDefaultLocale()
        LocaleLoadTask().start()
    }
}
