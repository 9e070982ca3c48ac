/*
 * Drives Localizer through translation tables parsed from JSON, placeholder formatting, locale
 * normalisation with its change event and right-to-left flag, and the day names DateNames formats
 * for the current locale. Each test changes the locale in place, and tearDown puts it back so the
 * tests do not depend on their order.
 */
package app.locale

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalizerTest {

    @After
    fun tearDown() {
        Localizer.setLocale("en-US")
    }

    /**
     * Parses the JSON text into an object and hands it to loadTranslations as the table for that
     * locale.
     */
    private fun load(locale: String, json: String) =
        Localizer.loadTranslations(locale, Json.parseToJsonElement(json).jsonObject)

    @Test
    fun translatesWithFallbackToEnglishThenToTheKey() {
        load("en", """{"Share":"Share","Watch video":"Watch video"}""")
        load("ru", """{"Share":"Поделиться","{0} days left":"Осталось {0} дней","Empty":""}""")
        // Both tables are loaded before the switch, so a key missing from ru can still be found in
        // en.
        Localizer.setLocale("ru")

        assertEquals("Поделиться", Localizer.get("Share"))
        // Missing here and an empty translation both fall back to English, then to the key.
        assertEquals("Watch video", Localizer.localize("Watch video"))
        assertEquals("Empty", Localizer.translate("Empty"))
        assertEquals("No such key", localize("No such key"))
        // "дней" after 3 becomes "дня".
        assertEquals("Осталось 3 дня", Localizer.getDaysLeftText(3))
        assertEquals("Осталось 5 дней", Localizer.getDaysLeftText(5))
    }

    @Test
    fun formatsPlaceholdersAndSkipsAnIndexWithoutArgument() {
        assertEquals("Delete landscape \"Oslo\"?", Localizer.format("Delete landscape \"{0}\"?", "Oslo"))
        assertEquals("Step 1 of 12", Localizer.formatString("Step {0} of {1}", "1", "12"))
        // {2} has no argument when only two are given, so it becomes empty and leaves two spaces
        // between "Step" and "of".
        assertEquals("Step  of 12", Localizer.formatString("Step {2} of {1}", "1", "12"))
    }

    @Test
    fun localeSetsLanguageAndRightToLeft() {
        var changes = 0
        val listener = EventListener<Event> { changes++ }
        Localizer.localeChanged.add(listener)
        // normalizeLocale turns the underscore form into the one setLocale takes: iw_IL comes back
        // as he-IL.
        Localizer.setLocale(Localizer.normalizeLocale("iw_IL"))
        assertEquals("he-IL", Localizer.getLocale())
        assertEquals("he", Localizer.currentLanguage())
        assertTrue(Localizer.isRtl)
        // The same locale again dispatches nothing.
        Localizer.setLocale("he-IL")
        // One change: the first setLocale dispatched, and the repeat with the same value did not.
        assertEquals(1, changes)
        Localizer.setLocale(Localizer.normalizeLocale("zh_TW"))
        assertEquals("cht", Localizer.getLocale())
        assertFalse(Localizer.isRtl)
        Localizer.localeChanged.remove(listener)
    }

    @Test
    fun dateNamesFollowTheLocale() {
        load("ru", """{"Monday":"Понедельник","Mo":"Пн"}""")
        // 2024-01-15, a Monday, at noon local time counted as GMT ms, as the app's calendar (DateParser.getNow) reads it
        val monday = Calendar.getInstance(TimeZone.getTimeZone("GMT")).apply { clear(); set(2024, Calendar.JANUARY, 15, 12, 0) }.timeInMillis
        DateNames.reset()
        assertEquals("Mo 15", DateNames.formatDate(monday, null))
        // With null the order follows the current locale, while "ja" puts the day number before
        // the day name.
        assertEquals("15 Mo", DateNames.formatDate(monday, "ja"))

        Localizer.setLocale("ru")

        assertEquals("Пн 15", DateNames.formatDate(monday, null))
        assertEquals("Пон", DateNames.shortDayNames[1])
    }
}
