package localization

import app.locale.DateNames
import app.locale.Localizer

/**
 * The texts built from the translations (day and month names, and what listens to the locale):
 * reload() builds them again after a locale's translations were loaded anew.
 */
object LocalizerCache {
    fun reload() {
        DateNames.reset()
        Localizer.localeChanged.dispatch(null)
    }
}
