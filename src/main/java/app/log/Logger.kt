/*
 * Gives static entry points that forward each call to Log2, with several alias names leading to
 * the same few Log2 methods. Tagged log joins the tag and message with "::" into one string, while
 * info, debug, error and warning pass the tag on separately. Format variants run String.format
 * before forwarding: infoFormat and its aliases use the root locale, and the other format variants
 * use the default one.
 */
package app.log

import app.common.Log2

object Logger {
    /**
     * This value is prefixed to the caller's tag only in logWithTag.
     */
    private const val logTag = "Comments"
    @JvmField
    var enabled = true

    @JvmStatic
    fun log(tag: String, message: String) {
        // For example, log("Net", "up") sends the single string "Net::up".
        Log2.log(tag + "::" + message)
    }

    @JvmStatic
    fun log(message: String) = Log2.log(message)

    /** The message formatted with String.format. */
    @JvmStatic
    fun log(tag: String, format: String, vararg args: Any?) = log(tag, String.format(format, *args))

    @JvmStatic
    fun info(message: String) = Log2.info(message)

    @JvmStatic
    fun info(tag: String, message: String) = Log2.info(tag, message)

    /** The message formatted with String.format. */
    @JvmStatic
    fun info(tag: String, format: String, vararg args: Any?) = Log2.info(tag, String.format(format, *args))

    @JvmStatic
    fun i(tag: String, message: String) = Log2.i(tag, message)

    /**
     * Unlike i(tag, message), which goes to Log2.i, this untagged form goes to Log2.info.
     */
    @JvmStatic
    fun i(message: String) = Log2.info(message)

    @JvmStatic
    fun logInfo(tag: String, message: String) = Log2.info(tag, message)

    @JvmStatic
    fun debug(message: String) = Log2.debug(message)

    @JvmStatic
    fun debug(tag: String, message: String) = Log2.debug(tag, message)

    /** The message formatted with String.format. */
    @JvmStatic
    fun debug(tag: String, format: String, vararg args: Any?) = Log2.debug(tag, String.format(format, *args))

    @JvmStatic
    fun d(tag: String, message: String) = Log2.debug(tag, message)

    @JvmStatic
    fun error(message: String) = Log2.error(message)

    @JvmStatic
    fun error(tag: String, message: String) = Log2.error(tag, message)

    /**
     * The Throwable overload, logException and exception all end in Log2.logSevere.
     */
    @JvmStatic
    fun error(t: Throwable) = Log2.logSevere(t)

    /** A severe error's message (error). */
    @JvmStatic
    fun severe(message: String) = error(message)

    /** Logs the stack of the calling code. */
    @JvmStatic
    fun dumpStack() = Log2.error(Log2.currentStackTrace())

    @JvmStatic
    fun warning(message: String) = Log2.warning(message)

    @JvmStatic
    fun warning(tag: String, message: String) = Log2.warning(tag, message)

    @JvmStatic
    fun warn(message: String) = Log2.warning(message)

    @JvmStatic
    fun warn(tag: String, message: String) = Log2.warning(tag, message)

    @JvmStatic
    fun logException(e: Throwable) = Log2.logSevere(e)

    @JvmStatic
    fun exception(e: Throwable) = Log2.logSevere(e)

    /**
     * Java-style format ("%s", "%d", "%b") in the root locale.
     */
    @JvmStatic
    fun infoFormat(tag: String, format: String, vararg args: Any?) =
        Log2.info(tag, String.format(java.util.Locale.ROOT, format, *args))

    /**
     * infof, logFormat and logFormatted all delegate to infoFormat, so they also format in the
     * root locale.
     */
    @JvmStatic
    fun infof(tag: String, format: String, vararg args: Any?) = infoFormat(tag, format, *args)

    @JvmStatic
    fun logFormat(tag: String, format: String, vararg args: Any?) = infoFormat(tag, format, *args)

    @JvmStatic
    fun logFormatted(tag: String, format: String, vararg args: Any?) = infoFormat(tag, format, *args)

    @JvmStatic
    fun logWithTag(tag: String, message: String) {
        // The tag passed on becomes "Comments::" plus the caller's tag; for example, tag "Net"
        // becomes "Comments::Net".
        Log2.logTagged(logTag + "::"+ tag, message)
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

}
