package app.common

import app.sound.Dispatcher
import dispatch.Pointers
import dispatch.Storages
import dispatch.TaskExecutor
import rs.lib.mp.thread.GlThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

object App {

    private val pointer = Pointers.create()

    fun createCalendar(): Dispatcher {
        // Calendar in the device's default time zone with English locale, so month and day names
        // do not follow the device language.
        return Dispatcher(GregorianCalendar(Locale.ENGLISH))
    }

    fun getTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    fun formatDouble(d: Double, format: String): String {
        // Locale.US keeps '.' as the decimal separator on every device; format must take one
        // Double, e.g. "%.2f".
        return String.format(Locale.US, format, d)
    }

    fun getMainThread(): GlThreadController {
        return ThreadControllerRegistry.getCurrentController()
    }

    fun getStorage(): TaskExecutor {
        return Storages.getStorage()
    }

    fun isAvailable(): Boolean {
        return true
    }

    fun getThreadId(): Long {
        return Thread.currentThread().getId()
    }

    fun getThreadName(): String {
        return Thread.currentThread().toString()
    }

    fun getBackgroundThread(): GlThreadController {
        return ThreadControllerRegistry.getMainThreadController()
    }
    fun createGmtCalendar(): Dispatcher {
        // GMT time zone, English locale
        return Dispatcher(GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ENGLISH))
    }

    // Compact form of a count, e.g. 1500 -> "1.5k"; a billion and above shows as "∞"
    fun formatCompactNumber(value: Long): String {
        // Negative values match no divisor and fall to SMALL, so they print unscaled.
        val scale = CompactNumberScale.fromValue(value)
        return scale.format2(value)
    }
}
