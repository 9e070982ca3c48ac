/*
 * Sends crash logs, exceptions and custom keys to an optional Logger sink, and mirrors exceptions
 * and keys locally through Log2. The typed key setters update the sink at once but write
 * customKeys in tasks posted to App.mainThread(). recordException also reads that map in a posted
 * task, so all map access goes through that one thread's queue. Many methods are aliases that
 * forward to recordException, setBooleanKey or setStringKey.
 */
package app.diagnostics

import app.common.App
import app.common.Log2
import app.common.Logger

class CrashReporter {

    companion object {
        /**
         * Null until setSink. Until then remote calls are skipped, but local logging still
         * runs.
         */
        private var crashlytics: Logger? = null

        // Custom keys are also kept locally so they can be printed along with a recorded exception
        private val customKeys = HashMap<String, String?>()

        @JvmStatic
        val instance: Companion
            get() = this

        @JvmStatic
        val shared: Companion
            get() = this

        @JvmStatic
        fun setSink(crashlytics: Logger) {
            this.crashlytics = crashlytics
        }

        @JvmStatic
        fun log(s: String) {
            crashlytics?.logMessage(s)
        }

        /** Records an error the app goes on after: recordException. */
        @JvmStatic
        fun recordNonFatal(e: Throwable) = recordException(e)

        @JvmStatic
        fun recordException(e: Throwable) {
            crashlytics?.logError(e)
            // The key dump is queued, so it prints only keys whose posted puts have already run on
            // that thread.
            App.mainThread().post {
                for ((key, value) in customKeys.entries) {
                    Log2.logError("${key}=${value}")
                }
            }
            // This runs even with no sink set; a null exception message prints as the text "null".
            Log2.logError("[MpCrashlytics.Exception] ${e.message}\n" + e.stackTraceToString())
        }

        @JvmStatic
        fun report(e: Throwable) = recordException(e)

        @JvmStatic
        fun logException(e: Throwable) = recordException(e)

        @JvmStatic
        fun reportException(e: Throwable) = recordException(e)

        @JvmStatic
        fun setIntKey(key: String, value: Int) {
            App.mainThread().post {
                // Each typed value is stored as text so every setter shares one String map;
                // setting the same key again overwrites the earlier value.
                customKeys.put(key, value.toString())
            }
            // This runs before the posted put, so the sink can hold a key that the local map does
            // not yet show.
            crashlytics?.logInt(key, value)
        }

        @JvmStatic
        fun setLongKey(key: String, value: Long) {
            App.mainThread().post {
                customKeys.put(key, value.toString())
            }
            crashlytics?.logLong(key, value)
        }

        @JvmStatic
        fun setFloatKey(key: String, value: Float) {
            App.mainThread().post {
                customKeys.put(key, value.toString())
            }
            crashlytics?.logFloat(key, value)
        }

        @JvmStatic
        fun setBooleanKey(key: String, value: Boolean) {
            App.mainThread().post {
                customKeys.put(key, value.toString())
            }
            crashlytics?.logFlag(key, value)
        }

        @JvmStatic
        fun putBoolean(key: String, value: Boolean) = setBooleanKey(key, value)

        @JvmStatic
        fun setBool(key: String, value: Boolean) = setBooleanKey(key, value)

        @JvmStatic
        fun setStringKey(key: String, value: String?) {
            App.mainThread().post {
                // A null value is kept as null and later prints as key=null.
                customKeys.put(key, value)
            }
            crashlytics?.logText(key, value)
        }

        @JvmStatic
        fun putString(key: String, value: String?) = setStringKey(key, value)

        /** A key of any value, kept as its text. */
        @JvmStatic
        fun addInfo(key: String, value: Any?) = setStringKey(key, value?.toString())

        @JvmStatic
        fun sendUnsentReports() {
            App.mainThread().post {
                // The sink is read when the task runs, not when this is called; if it is still
                // null, nothing is flushed.
                crashlytics?.flush()
            }
        }
    }
}
