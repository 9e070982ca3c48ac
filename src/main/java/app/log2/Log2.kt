package app.log2

import app.util.MessageFormatter

object Log2 {
    /**
     * Indicates whether logging is enabled.
     * When set to true, logging is active.
     * When set to false, logging is disabled.
     */
    @JvmField
    var enabled = false

    /**
     * Indicates whether verbose logging is enabled.
     * When set to true, verbose logging is active.
     * When set to false, verbose logging is disabled.
     */
    @JvmField
    var verbose = false

    /**
     * Logs an informational message with a specified tag.
     *
     * @param tag The tag associated with the log message.
     * @param message The log message.
     * @param args Optional arguments for message formatting.
     */
    @JvmStatic
    fun log(tag: String, message: String) = app.common.Log2.log(tag, message)

    @JvmStatic
    fun logInfo(tag: String, message: String, vararg args: Any?) {
        // Every logger call is silent unless enabled is set.
        if (!enabled) return
        // Formatting runs only when args are given, so a message without args is passed through
        // unchanged.
        val str = if (args.isNotEmpty()) MessageFormatter.format(message, *args) else message
        app.common.Log2.info("$tag", str)
    }

    /**
     * Logs a verbose message with a specified tag.
     *
     * @param tag The tag associated with the log message.
     * @param message The log message.
     * @param args Optional arguments for message formatting.
     */
    @JvmStatic
    fun logVerbose(tag: String, message: String, vararg args: Any?) {
        if (!enabled) return
        // Verbose output needs both enabled and verbose.
        if (!verbose) return
        val str = if (args.isNotEmpty()) MessageFormatter.format(message, *args) else message
        app.common.Log2.info("$tag", str)
    }

    /** An informational message, as logInfo. */
    @JvmStatic
    fun log(tag: String, message: String, vararg args: Any?) = logInfo(tag, message, *args)

    /**
     * Logs an error message with a specified tag.
     *
     * @param tag The tag associated with the log message.
     * @param message The log message.
     * @param args Optional arguments for message formatting.
     */
    fun logError(tag: String, message: String, vararg args: Any?) {
        if (!enabled) return
        val str = if (args.isNotEmpty()) MessageFormatter.format(message, *args) else message
        // The error sink takes a single string, so the tag is folded into the message.
        app.common.Log2.error("$tag: $str")
    }
}
