/*
 * Holds the locale table used for screenshots and switches the app's language, units and time
 * format to one of its entries. localeInfos is built lazily on first access and starts with a
 * single ru entry. applyLocale loads that locale's raw resource into the host locale controller,
 * sets the localizer and reloads its cache, then posts the unit and time-format changes to the
 * main thread. findLocaleInfo maps a locale tag to an entry and falls back to the first one. Each
 * LocaleInfo holds per-shot city names that take priority over a built-in English default set.
 */
package app.screenshot

import app.common.App
import app.common.AppContext as AppContextHolder
import app.common.Log2
import app.host.YoHost
import app.sound.TimeFormat
import time.TimeFormatSettings
import app.locale.Localizer
import localization.LocalizerCache
import text.StringUtils
import units.UnitSettings

object ScreenshotLocales {
    /**
     * The table is built once, on first access; because it is a mutable ArrayList, callers can
     * still change it afterwards.
     */
    val localeInfos: ArrayList<LocaleInfo> by lazy { createLocaleInfos() }

    private fun createLocaleInfos(): ArrayList<LocaleInfo> {
        val list = ArrayList<LocaleInfo>()
        val info = LocaleInfo()
        info.code = "ru"
        info.cityNames["1"] = "Екатеринбург"
        info.cityNames["3"] = "Нью-Йорк"
        info.cityNames["4"] = "Бали"
        info.cityNames["5"] = "Токио"
        info.cityNames["6"] = "Прага"
        info.cityNames["7"] = "Мансфилд"
        info.cityNames["8"] = "Инсбрук"
        info.cityNames["9"] = "Москва"
        info.cityCodes["9"] = "2532"
        info.cityNames["10"] = "Будапешт"
        info.cityNames["11"] = "Екатеринбург"
        // Shots "11" and "12" repeat the name for "1". Shot "2" has no entry, and
        // ApplyLocaleNameTask redirects it to key "1".
        info.cityNames["12"] = "Екатеринбург"
        // applyLocale passes regionKey to UnitSettings as the unit system name.
        info.regionKey = "russia"
        list.add(info)
        return list
    }

    @JvmStatic
    fun applyLocale(localeInfo: LocaleInfo) {
        // displayName takes precedence over code as the resource key. The ru entry has no
        // displayName, so "ru" is used.
        var localeId = localeInfo.displayName
        if (localeId == null) {
            localeId = localeInfo.code
        }
        checkNotNull(localeId)
        val context = AppContextHolder.context
        val localeRawResourceId = LocaleResources.resourceIds.get(localeId)
        // A missing resource logs a warning and returns before any localizer, unit or time change
        // is made.
        if (localeRawResourceId == null) {
            Log2.logWarning("locale not found, $localeId")
            return
        }
        val openRawResource = context.resources.openRawResource(localeRawResourceId)
        YoHost.instance.localeController.load(openRawResource, localeId)
        Localizer.setLocale(localeId)
        LocalizerCache.reload()
        // A null regionKey falls back to "metric".
        val unitSettings = localeInfo.regionKey ?: "metric"
        // Unit and time settings run later on the main thread, whereas the localizer changes above
        // take effect immediately.
        App.getMainThread().post {
            UnitSettings.setUnitSystem(unitSettings)
            // Only the exact code "en_us" gets h:mm:ss; every other code, ru included, gets
            // H:mm:ss.
            val format = if (localeInfo.code == "en_us") "h:mm:ss" else "H:mm:ss"
            TimeFormatSettings.setFormat(format)
        }
    }

    /**
     * An exact code match wins immediately, after dashes become underscores and the tag is
     * lowercased, so "RU" becomes "ru" and returns the ru entry. Otherwise the last entry whose
     * displayName-or-code equals the localizer's resolved id is returned, and failing that the
     * first entry.
     */
    fun findLocaleInfo(locale: String): LocaleInfo {
        val localeWithDash = locale.replace("-", "_").lowercase()
        val displayName = Localizer.resolveLocaleId(locale)
        val list = localeInfos
        var displayNameLocale: LocaleInfo? = null
        // size holds the last index, so the inclusive range visits every entry.
        val size = list.size - 1

        for (index in 0..size) {
            val element = list[index]
            if (StringUtils.equal(element.code, localeWithDash)) {
                return element
            }
            var name = element.displayName
            if (name == null) {
                name = element.code
            }
            if (StringUtils.equal(name, displayName)) {
                displayNameLocale = element
            }
        }

        if (displayNameLocale == null) {
            // On an empty list this throws IndexOutOfBoundsException.
            displayNameLocale = list[0]
        }
        return displayNameLocale
    }

    class LocaleInfo {
        @JvmField
        var code: String? = null

        @JvmField
        var displayName: String? = null

        @JvmField
        var regionKey: String? = null

        val cityNames: MutableMap<String, String> = LinkedHashMap()
        val cityCodes: MutableMap<String, String> = LinkedHashMap()

        /**
         * Checks the locale's names first, then the English defaults, and throws if the id is in
         * neither map. For example, shot "2" under ru has no local name, so it yields Oxford.
         */
        fun getCityName(shotId: String): String =
            cityNames[shotId]
                ?: DEFAULT_CITY_NAMES[shotId]
                ?: throw IllegalStateException("Required value was null.")

        companion object {
            private val DEFAULT_CITY_NAMES = mapOf(
                "1" to "Oxford",
                "2" to "Oxford",
                "3" to "New York",
                "4" to "Bali",
                "5" to "Tokyo",
                "6" to "Prague",
                "7" to "Mansfield",
                "8" to "Innsbruck",
                "9" to "New York",
                "10" to "Budapest",
                "11" to "Oxford",
                "12" to "Oxford",
                "13" to "Prague",
                "ocean_sunrise" to "Atlantic Ocean"
            )
        }
    }
}
