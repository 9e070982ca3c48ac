/*
 * Routes log text to several sinks. write sends text to logcat, to the crash reporter line by line
 * and, when LogBuffer is enabled, to that buffer with a timestamp. The info, warning and debug
 * families all end in write, and debug is dropped unless DebugFlags.verboseLog is set. error,
 * verbose and logSevere skip write: they go to logcat, and logSevere also to the crash reporter,
 * so none of them reach the buffer. The stack trace helpers turn a Throwable into text for these
 * calls.
 */
package app.common

import android.util.Log
import app.diagnostics.Analytics2
import app.diagnostics.CrashReporter
import app.sound.TimeFormat
import java.io.PrintWriter
import java.io.StringWriter
import java.util.HashMap

object Log2 {
    /**
     * The label goes into the event only when given, and the logged line shows only the action.
     */
    @JvmStatic
    fun reportAssert(action: String, label: String? = null) {
        logSevere("analyticsAssert(), action=$action")
        val params = HashMap<String, String>()
        params["action"] = action
        if (label != null) {
            params["label"] = label
        }
        Analytics2.logEvent("assert", params)
    }

    @JvmStatic
    fun info(text: String) {
        write("YoPrint", text)
    }

    @JvmStatic
    fun info(tag: String, text: String) = write(tag, text)

    /** The text formatted with String.format. */
    @JvmStatic
    fun info(tag: String, format: String, vararg args: Any?) = write(tag, String.format(format, *args))

    @JvmStatic
    fun log(text: String) = info(text)

    @JvmStatic
    fun log(tag: String, text: String) = write(tag, text)

    @JvmStatic
    fun i(tag: String, text: String) = write(tag, text)

    /** Logs [format] filled with [args] (String.format). */
    @JvmStatic
    fun i(tag: String, format: String, vararg args: Any?) = write(tag, format.format(*args))

    @JvmStatic
    fun logTagged(tag: String, text: String) = write(tag, text)

    @JvmStatic
    fun warning(text: String) = info("[WARNING] $text")

    @JvmStatic
    fun warning(tag: String, text: String) = write(tag, "[WARNING] $text")

    @JvmStatic
    fun warn(text: String) = warning(text)

    @JvmStatic
    fun warn(tag: String, text: String) = warning(tag, text)

    @JvmStatic
    fun w(tag: String, text: String) = warning(tag, text)

    @JvmStatic
    fun logWarning(text: String) = warning(text)

    @JvmStatic
    fun write(tag: String, text: String) {
        Log.d(tag, text)
        if (text.contains("\n")) {
            // Each line of a multi-line text gets its own tag prefix, so "a\nb" under tag T is
            // logged as "T::a" and "T::b".
            for (line in text.split("\n")) {
                CrashReporter.log(tag + "::" + line)
            }
        } else {
            CrashReporter.log("$tag::$text")
        }
        if (LogBuffer.enabled) {
            // Once the buffer passes 1,000,000 characters, it is emptied whole rather than
            // trimmed, so earlier lines are lost.
            if (LogBuffer.buffer.length > 1_000_000) LogBuffer.buffer = ""
            val now = TimeFormat.now()
            val time = StringBuffer()
            time.append(TimeFormat.formatTime(now))
            time.append(".")
            // The remainder is appended with no zero padding, so a value ending in 005 shows as
            // ".5".
            time.append(now % 1000)
            time.append(" ")
            time.append(text)
            time.append("\n")
            LogBuffer.buffer += time.toString()
        }
    }

    /**
     * Unlike write, this reaches only logcat.
     */
    @JvmStatic
    fun error(tag: String, text: String) {
        Log.e(tag, text)
    }

    @JvmStatic
    fun error(text: String) = error("YoPrint", text)

    @JvmStatic
    fun e(text: String) = error(text)

    @JvmStatic
    fun e(tag: String, text: String) = error(tag, text)

    @JvmStatic
    fun logError(text: String) = error(text)

    @JvmStatic
    fun debug(text: String) = debug("YoPrint", text)

    @JvmStatic
    fun d(text: String) = debug(text)

    @JvmStatic
    fun d(tag: String, text: String) = debug(tag, text)

    @JvmStatic
    fun d(tag: String, format: String, vararg args: Any?) = debug(tag, format.format(*args))

    /**
     * Text is dropped unless verbose logging is on.
     */
    @JvmStatic
    fun debug(tag: String, text: String) {
        if (!DebugFlags.verboseLog) return
        write(tag, text)
    }

    /** debug with String.format arguments (debugFormat). */
    @JvmStatic
    fun debug(tag: String, format: String, vararg args: Any?) = debugFormat(tag, format, *args)

    /**
     * debug with String.format arguments.
     */
    @JvmStatic
    fun debugFormat(tag: String, format: String, vararg args: Any?) {
        if (!DebugFlags.verboseLog) return
        write(tag, String.format(format, *args))
    }

    @JvmStatic
    fun infoTag(tag: String, text: String) = info(tag, text)

    @JvmStatic
    fun formatStackTrace(e: Throwable): String = stackTraceOf(e)

    @JvmStatic
    fun describe(e: Throwable): String = stackTraceOf(e)

    @JvmStatic
    fun verbose(tag: String, text: String) {
        Log.v(tag, text)
    }

    /**
     * This reaches logcat and the crash reporter as a single entry, even for multi-line text.
     */
    @JvmStatic
    fun logSevere(text: String) {
        Log.e("YoPrint", " [SEVERE] $text")
        CrashReporter.log(text)
    }

    @JvmStatic
    fun logSevere(e: Throwable) {
        logSevere(stackTraceOf(e))
    }

    @JvmStatic
    fun logException(e: Throwable) = logSevere(e)

    @JvmStatic
    fun stackTraceOf(e: Throwable): String {
        return stackTraceWithCause(e, false)
    }

    /**
     * With includeCause, each cause's own trace is appended recursively after ", cause...".
     */
    @JvmStatic
    fun stackTraceWithCause(e: Throwable, includeCause: Boolean): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        var out = sw.toString()
        if (includeCause) {
            val cause = e.cause
            if (cause != null) {
                out += ", cause...\n${stackTraceWithCause(cause, includeCause)}"
            }
        }
        return out
    }

    /** The current thread's stack trace, for a report. */
    @JvmStatic
    fun stackTrace(): String = currentStackTrace()

    @JvmStatic
    fun currentStackTrace(): String {
        // A new Exception captures the caller's stack, including this method's own frames.
        return stackTraceOf(Exception())
    }

    @JvmStatic
    fun formatTrace(e: Throwable): String = stackTraceOf(e)
}
