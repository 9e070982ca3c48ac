package app.util

import java.util.Locale

/**
 * Fills a Java format pattern ("%s", "%d", "%b") with the arguments, in the root locale so
 * numbers read the same on every device.
 */
object MessageFormatter {
    @JvmStatic
    fun format(message: String, vararg args: Any?): String = String.format(Locale.ROOT, message, *args)
}
