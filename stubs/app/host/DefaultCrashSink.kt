// Stand-in for the crash-reporting service (Crashlytics): what CrashReporter sends goes to the
// app's log instead of a server.
package app.host

import android.util.Log
import app.common.Logger

class DefaultCrashSink : Logger {

    override fun flush() {}

    override fun logError(error: Throwable) {
        Log.e("crash", "recorded: $error")
    }

    override fun logFlag(key: String, value: Boolean) = logMessage("$key=$value")

    override fun logFloat(key: String, value: Float) = logMessage("$key=$value")

    override fun logInt(key: String, value: Int) = logMessage("$key=$value")

    override fun logLong(key: String, value: Long) = logMessage("$key=$value")

    override fun logMessage(message: String) {
        Log.i("crash", message)
    }

    override fun logText(key: String, value: String?) = logMessage("$key=$value")
}
