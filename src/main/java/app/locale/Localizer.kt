package app.locale

import app.common.AppContext

import app.common.Log2
import app.serialization.JsonValueWrapper
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task
import java.util.Locale

object Localizer {
    private var locale: String = "en-US"

    // The locale that dates and numbers are formatted in.
    @JvmStatic
    var formatLocale: String = "en-US"

    @JvmStatic
    fun getLocale(): String = locale

    /**
     * Sets the locale and dispatches "localeChanged".
     */
    @JvmStatic
    fun setLocale(value: String) {
        // Setting the same locale does not dispatch localeChanged again.
        if (locale == value) return
        locale = value
        val language = getLanguage(value)
        val isRtl: Boolean = (language == "ar") || (language == "fa") || (language == "he")
        // The RTL flags are set before dispatching so listeners see the new values.
        this.isRtlLayout = isRtl
        this.isRtl = isRtl
        // Day and month names are built again from the new locale's translations.
        DateNames.reset()
        localeChanged.dispatch(null)
    }

    @JvmStatic
    var defaultLocale: String = "en-US"
    private val translations: HashMap<String, Map<String, String>> = HashMap()

    @JvmField
    var localeChanged = Signal<Event>()


    @JvmField
    var isRtl: Boolean = false
    @JvmField
    var isRtlLayout: Boolean = false
    @JvmField
    var loadingTask: Task? = null


    @JvmStatic
    fun normalizeLocale(locale: String): String {
        var locale = locale
        // Underscores are replaced first, so "zh_TW" also becomes "zh-TW" and then "cht".
        locale = locale.replace("_", "-")
        if ("zh-CN" == locale) {
            locale = "chs"
        }
        if ("zh-HK" == locale) {
            locale = "cht"
        }
        if ("zh-TW" == locale) {
            locale = "cht"
        }
        if ("nb-NO" == locale) {
            locale = "no-NO"
        }
        if ("in-ID" == locale) {
            locale = "id"
        }
        if ("iw-IL" == locale) {
            locale = "he-IL"
        }
        return locale
    }

    /** The app's locale id for a locale as the system or a user names it ("zh_TW" gives "cht"). */
    @JvmStatic
    fun resolveLocaleId(locale: String): String = normalizeLocale(locale)

    @JvmStatic
    fun makeLocale(isoLanguage: String, isoCountry: String): String {
        var lc = isoLanguage
        // An empty country gives the bare language, e.g. ("nb", "NO") → "no-NO" but ("nb", "") →
        // "nb".
        if (isoCountry != "") lc += "-" + isoCountry
        return normalizeLocale(lc)
    }

    /**
     * Translates the key and replaces the {n} placeholders with the given arguments.
     */
    @JvmStatic
    fun formatString(key: String, args: Array<Any?>): String = format(key, *args)

    @JvmStatic
    fun formatString(key: String, vararg args: String): String {
        var value: String = translate(key)

        val len = value.length
        var result = ""
        var form = false
        var index = ""


        // Walks one character at a time. Digits after "{" build the index and "}" substitutes it.
        // Example: "{0} days left" with "5" gives "5 days left". "{12}" reads index 12.
        for (i in 0..<len) {
            val ch = value.substring(i, i + 1)
            var code = -1
            try {
                code = ch.toInt()
            } catch (ignore: NumberFormatException) {
            }


            if (form && code != -1) {
                index += code
            } else if (form && "}" == ch) {
                var n = -1
                try {
                    n = index.toInt()
                } catch (ignore: NumberFormatException) {
                }
                // The index must be within args. Otherwise nothing is substituted and an error is
                // logged.
                if (n >= 0 && n + 1 <= args.size) {
                    result += args[n]
                } else {
                    Log2.logSevere("Unexpected index value, index=" + n + ", arguments.length=" + args.size + ", key=" + key)
                }
                index = ""
                form = false
            } else if ("{" == ch) {
                form = true
            } else {
                result += ch
                form = false
            }
        }

        return result
    }

    @JvmStatic
    fun format(key: String, vararg args: Any?): String = formatString(key, *args.map { it.toString() }.toTypedArray())

    @JvmStatic
    fun get(key: String): String = translate(key)

    /** The "Accept" button's label. */
    @JvmStatic
    fun getAccept(): String = translate("Accept")

    /** The app's name as the user sees it. */
    fun appName(): String = AppContext.appName

    @JvmStatic
    fun getAppName(): String = appName()

    /** The settings screen's title, as the menus name it. */
    fun settingsTitle(): String = translate("Settings")

    @JvmStatic
    fun localize(key: String): String = translate(key)

    fun localizeFormat(key: String, vararg args: String): String = formatString(key, *args)

    /** The language part of a locale id: "ru" for "ru-RU". */
    fun languageName(localeId: String): String = localeId.substringBefore('-').substringBefore('_')

    @JvmStatic
    fun currentLanguage(): String = getLanguage(locale)

    /**
     * Returns the translation for the current locale, falling back to English and then to the key itself.
     */
    @JvmStatic
    fun translate(key: String): String {
        var value = getTranslation(key)
        // An empty translation counts as missing. The lookup falls back to "en", then to the key
        // itself.
        if ((value == null) || (value == "")) {
            val en = translations["en"]
            if (en != null) {
                value = en[key]
            }
        }
        if ((value != null) && (value != "")) {
            return value
        }
        return key
    }


    @JvmStatic
    val doneLabel: String
        get() {
            if ("en" == getLanguage(locale)) return "Done"
            else {
                val translated = translate("Done")
                // With no translation for "Done", "Finish" is tried instead.
                if ("Done" == translated) return translate("Finish")
                else return translated
            }
        }

    /**
     * Returns the two-letter language prefix of the locale, or the locale itself when it has none.
     */
    @JvmStatic
    fun getLanguage(locale: String): String {
        if (locale == "") return locale
        var index = locale.indexOf("-")
        if (index == -1) index = locale.indexOf("_")

        // Only a separator at position 2 yields a prefix: "en-US" → "en", "fil-PH" → "fil-PH",
        // "chs" → "chs".
        if (index == 2) return locale.substring(0, 2)
        else return locale
    }

    /** The current locale id (getLocale). */
    fun currentLocale(): String = locale

    /** The language code of a locale id ("en-US" gives "en"). */
    fun toLanguageCode(locale: String): String = getLanguage(locale)

    /** The current language is Russian. */
    fun isRussianLanguage(): Boolean = currentLanguage() == "ru"

    /** The key's translation in the current language, null when it has none (getTranslation). */
    fun findTranslation(key: String): String? = getTranslation(key)


    @JvmStatic
    fun getTranslation(key: String): String? {
        // Dictionaries are keyed by the exact locale string, not by language.
        val localeDictionary = translations[locale]
        if (localeDictionary != null) return localeDictionary[key]
        return null
    }

    /**
     * Translated "Options" label, or "Settings" when there is no translation.
     */
    @JvmStatic
    val optionsLabel: String
        get() {
            val translated = translate("Options")
            if ("Options" == translated) return "Settings"
            else return translated
        }


    /**
     * @return true if the default locale's language is Russian, Ukrainian or Belarusian.
     */
    @JvmStatic
    val isCyrillicLocale: Boolean
        get() {
            // This checks defaultLocale, not the current locale.
            val language = getLanguage(defaultLocale).lowercase(Locale.ROOT)
            return (("ru" == language) || ("uk" == language) || ("be" == language))
        }

    @JvmStatic
    val isFinnishLocale: Boolean
        get() {
            val language = getLanguage(defaultLocale).lowercase(Locale.ROOT)
            return "fi" == language
        }


    /**
     * @return true if "ru" is detected.
     */
    @JvmStatic
    val isRussian: Boolean
        get() = "ru" == getLanguage(defaultLocale).lowercase(Locale.ROOT)

    /**
     * @return true if either "en-UK" or "en-GB" is detected.
     */
    @JvmStatic
    val isBritishEnglish: Boolean
        get() = "en-UK" == defaultLocale || "en-GB" == defaultLocale

    /**
     * @return true if "en-US" is detected.
     */
    @JvmStatic
    val isAmericanEnglish: Boolean
        get() = "en-US" == defaultLocale

    /**
     * @param days number of days user can use selected landscape.
     */
    fun getDaysLeftText(days: Int): String {
        val string: String = formatString("{0} days left", days.toString())


        // For 3 in Russian, the plural word in the translation is replaced by the form used after
        // 3. Other counts keep the translated text.
        if (("ru" == getLanguage(locale))) {
            var previous: String? = null
            if ((days == 3)) previous = "дней"
            if (previous != null) return string.replace(previous, "дня")
        }
        return string
    }

    /**
     * @param unlockDays number of days user can use selected landscape after watching ad.
     */
    fun getUnlockDaysText(unlockDays: Int): String {
        val days = unlockDays
        var string: String = formatString("Watch a short video to unlock the landscape for {0} days", days.toString())
        if (("ru" == getLanguage(locale))) {
            var previous: String? = null
            if ((unlockDays == 3)) previous = "дней"
            if (previous != null) string = string.replace(previous, "дня")
        }
        return string
    }

    /** [getDaysLeftText] under its trial guide callers' name. */
    fun trialDaysText(days: Int): String = getDaysLeftText(days)

    /** [getUnlockDaysText] under its trial guide callers' name. */
    fun rewardedTrialText(unlockDays: Int): String = getUnlockDaysText(unlockDays)

    val watchAdLabel: String
        /**
         * Button label which shows that user can unlock landscape for free by watching ad.
         */
        get() = if (("en" == getLanguage(locale))) "Watch ad" else translate("Watch video")

    /** The paid feature dialog's play button reads the same label. */
    fun videoButtonText(): String = watchAdLabel


    @JvmStatic
    fun loadTranslations(locale: String, json: JsonObject) {
        // Replaces any dictionary already loaded for this locale. Values are converted to strings
        // and key order is kept.
        val translationMap: MutableMap<String, String> = LinkedHashMap<String, String>()
        for ((key, value) in json) {
            val en: String = JsonValueWrapper.toPrimitive(value).stringValue()
            translationMap[key] = en
        }

        translations[locale] = translationMap
    }
}

fun localize(key: String): String = Localizer.translate(key)
