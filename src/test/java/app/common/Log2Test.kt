/*
 * Checks that Log2 and app.log.Logger write lines into LogBuffer only while it is enabled, and
 * that debug lines also need DebugFlags.verboseLog. tearDown resets all three shared static
 * settings after each test.
 */
package app.common

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class Log2Test {

    @After
    fun tearDown() {
        LogBuffer.enabled = false
        LogBuffer.buffer = ""
        DebugFlags.verboseLog = false
    }

    @Test
    fun keepsLinesInTheBufferWhenEnabled() {
        Log2.info("not kept")
        assertEquals("", LogBuffer.buffer)

        LogBuffer.enabled = true
        Log2.info("Landscape", "loaded")
        // Logger's warnings reach the same buffer, tagged "[WARNING]".
        app.log.Logger.warning("slow")
        assertTrue(LogBuffer.buffer.contains(" loaded\n"))
        assertTrue(LogBuffer.buffer.contains("[WARNING] slow\n"))
        // debug lines need verbose logging.
        Log2.debug("Landscape", "details")
        assertFalse(LogBuffer.buffer.contains("details"))
        DebugFlags.verboseLog = true
        Log2.debug("Landscape", "details")
        assertTrue(LogBuffer.buffer.contains(" details\n"))
        // tail(4) keeps the last four characters, "ils\n" from "details\n", behind a "[cut]"
        // marker.
        assertEquals("[cut]ils\n", LogBuffer.tail(4))
    }
}
