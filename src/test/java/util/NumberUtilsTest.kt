/*
 * Pins down small helpers: two-digit padding, short float formatting, truncating and rounding
 * conversions, easing and wrapping of progress values, and null-tolerant string checks.
 */
package util

import app.util.EasingFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import text.StringUtils

class NumberUtilsTest {

    @Test
    fun formatsNumbersForDatesAndLabels() {
        assertEquals("05", NumberUtils.twoDigits(5))
        assertEquals("12", NumberUtils.twoDigits(12))
        assertEquals("12.5", NumberUtils.format(12.5f))
        assertEquals("3", NumberUtils.format(3f))
        // One third is cut to two decimals, and whole numbers lose their fraction entirely, as
        // with "3".
        assertEquals("0.33", NumberUtils.format(1f / 3))
        assertEquals(12, NumberUtils.toInt(12.7))
        // toInt truncates toward zero for negatives too, so −12.7 becomes −12. roundPx takes 12.5
        // up to 13.
        assertEquals(-12, NumberUtils.toInt(-12.7f))
        assertEquals(13, NumberUtils.roundPx(12.5f))
    }

    @Test
    fun easesAndWrapsProgress() {
        // wrap adds one period to −0.25, giving 0.75, and removes one from 1.25, giving 0.25.
        assertEquals(0.75f, EasingFunctions.wrap(-0.25f, 1f), 1e-6f)
        assertEquals(0.25f, EasingFunctions.wrap(1.25f, 1f), 1e-6f)
        // With arguments start, end, value: (0.4 − 0.2) / (0.6 − 0.2) = 0.5.
        assertEquals(0.5f, EasingFunctions.progress(0.2f, 0.6f, 0.4f), 1e-6f)
        // An end below the start counts down.
        assertEquals(1f, EasingFunctions.progress(0.5f, 0f, -1f), 0f)
        assertEquals(0.5f, EasingFunctions.ease(0.5f), 1e-6f)
        // Input beyond 1 eases to exactly 1.
        assertEquals(1f, EasingFunctions.ease(3f), 0f)
    }

    @Test
    fun comparesStringsNullSafelyAndChecks() {
        assertTrue(StringUtils.isEqual(null, null))
        assertFalse(StringUtils.isEqual("#home", null))
        assertFalse(StringUtils.startsWith(null, "/"))
        try {
            // The failure is an IllegalArgumentException that carries the given message.
            StringUtils.checkNotNull(null as String?, "locationId can't be null")
            throw AssertionError("no failure")
        } catch (e: IllegalArgumentException) {
            assertEquals("locationId can't be null", e.message)
        }
    }
}
