/*
 * Builds and caches the localized day and month name lists that date labels use, and formats a
 * short day label from a timestamp. Each public list getter first calls ensureInitialized, which
 * rebuilds every list from Localizer.translate while the dirty flag is set and otherwise returns
 * the cached lists. reset only raises the flag, so Localizer.setLocale's call to it makes the next
 * access rebuild the lists in the new locale. Build order matters: short month names read the long
 * ones, short day names are cut from the long ones, and two-letter names fall back to the short
 * ones.
 */
package app.locale

import app.sound.DateParser
import java.util.Calendar

object DateNames {
    private lateinit var ourLongMonthNames: MutableList<String>
    private lateinit var ourShortMonthNames: MutableList<String>

    private lateinit var ourLongDayNames: MutableList<String>
    private lateinit var ourShortDayNames: MutableList<String>
    private lateinit var ourTwoLetterDayNames: MutableList<String>

    // true while the name lists have to be (re)built from the current translations
    private var dirty = true

    /**
     * Sunday first, matching Calendar.DAY_OF_WEEK minus one; each entry is a translation key, so a
     * name with no translation stays in English.
     */
    private val englishDayNames =
        arrayOf<String>("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")

    private val englishMonthNames = arrayOf<String>(
        "January",
        "February",
        "March",
        "April",
        "May",
        "June",
        "July",
        "August",
        "September",
        "October",
        "November",
        "December"
    )

    private val englishShortDayNames = arrayOf<String>("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa")

    /**
     * Gives the day of month and the two-letter weekday, weekday first except when locale is
     * exactly "ja" (so "ja-JP" gets weekday first); a Sunday the 5th gives "Su 5", or "5 Su" for
     * "ja".
     */
    @JvmStatic
    fun formatDate(timestampMs: Long, locale: String?): String {
        var format: String? = null
        val date = DateParser.getNow()
        date.timeInMillis = timestampMs
        format = "" + date.get(Calendar.DAY_OF_MONTH)
        val result: String
        if (("ja" == locale)) {
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes the
            // Sunday-first list.
            result = format + " " + this.twoLetterDayNames[date.get(Calendar.DAY_OF_WEEK) - 1]
        } else {
            result = this.twoLetterDayNames[date.get(Calendar.DAY_OF_WEEK) - 1] + " " + format
        }
        return result
    }

    @JvmStatic
    val longDayNames: MutableList<String>
        get() {
            this.ensureInitialized()
            return this.ourLongDayNames
        }

    @JvmStatic
    val longMonthNames: MutableList<String>
        get() {
            this.ensureInitialized()
            return this.ourLongMonthNames
        }

    @JvmStatic
    val shortDayNames: MutableList<String>
        get() {
            this.ensureInitialized()
            return this.ourShortDayNames
        }

    @JvmStatic
    val shortMonthNames: MutableList<String>
        get() {
            this.ensureInitialized()
            return this.ourShortMonthNames
        }

    @JvmStatic
    val twoLetterDayNames: MutableList<String>
        get() {
            this.ensureInitialized()
            return this.ourTwoLetterDayNames
        }

    private fun initLongDayNames() {
        this.ourLongDayNames = ArrayList<String>()
        var i = 0
        val n = englishDayNames.size
        while (i < n) {
            val translate = Localizer.translate(englishDayNames[i])
            this.ourLongDayNames.add(translate)
            i++
        }
    }

    private fun initLongMonthNames() {
        this.ourLongMonthNames = ArrayList<String>()
        var i = 0
        val n = englishMonthNames.size
        while (i < n) {
            val translate = Localizer.translate(englishMonthNames[i])
            this.ourLongMonthNames.add(translate)
            i++
        }
    }

    private fun initShortDayNames() {
        this.ourShortDayNames = ArrayList<String>()
        // Takes the first three characters of each long day name, so ourLongDayNames must already
        // be built.
        for (id in this.ourLongDayNames) {
            val id = id.substring(0, 3)
            this.ourShortDayNames.add(id)
        }
    }

    private fun initShortMonthNames() {
        this.ourShortMonthNames = ArrayList<String>()
        // Reads through the public getter; dirty is already false at this point, so the getter
        // returns ourLongMonthNames without starting another rebuild.
        val longNames = this.longMonthNames
        for (id in longNames) {
            var id = id
            // Names of three characters or fewer are kept whole, e.g. "May" stays "May".
            if (id.length > 3) id = id.substring(0, 3)

            this.ourShortMonthNames.add(id)
        }
        val n = this.ourShortMonthNames.size
        if (n == 0) {
            throw RuntimeException(
                ("ourShortMonthNames.size() is 0, ourLongMonthNames.size()=" + longNames.size
                        + ", locale=" + Localizer.getLocale())
            )
        }
    }

    private fun initTwoLetterDayNames() {
        this.ourTwoLetterDayNames = ArrayList<String>()
        var i = 0
        val n = englishShortDayNames.size
        while (i < n) {
            val translate = Localizer.translate(englishShortDayNames[i])
            this.ourTwoLetterDayNames.add(translate)
            i++
        }

        // Second pass: an empty two-letter translation is replaced by the first two characters of
        // the same day's short name, e.g. "Mon" gives "Mo".
        var i2 = 0
        val n2 = ourShortDayNames.size
        while (i2 < n2) {
            val shortName = ourShortDayNames[i2]
            val twoLetterName = ourTwoLetterDayNames[i2]
            if (("" == twoLetterName)) {
                val id = shortName.substring(0, 2)
                ourTwoLetterDayNames[i2] = id
            }
            i2++
        }
    }

    private fun ensureInitialized() {
        if (!this.dirty) return

        // Cleared before building because initShortMonthNames goes through the longMonthNames
        // getter, which would otherwise call back into this method again and again.
        this.dirty = false
        this.initLongMonthNames()
        this.initShortMonthNames()

        // Day lists are built in dependency order: long names, then short names cut from them,
        // then two-letter names that fall back to the short ones.
        this.initLongDayNames()
        this.initShortDayNames()
        this.initTwoLetterDayNames()
    }


    @JvmStatic
    fun reset() {
        // Nothing is cleared here; the next getter call rebuilds all lists.
        this.dirty = true
    }
}
