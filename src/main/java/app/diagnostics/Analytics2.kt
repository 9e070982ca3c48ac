/*
 * Forwards analytics events and user properties to one AnalyticsSink held in the companion. Every
 * call made before setAnalyticsService is dropped without error, so the sink must be set first to
 * record anything.
 */
package app.diagnostics

import app.common.AnalyticsSink

class Analytics2 {

    companion object {
        private lateinit var service: AnalyticsSink

        @JvmStatic
        fun logEvent(name: String, map: Map<String, String>?) {
            // The lateinit check avoids an UninitializedPropertyAccessException when no sink has
            // been set yet.
            if (!::service.isInitialized) return
            service.trackEvent(name, map)
        }

        @JvmStatic
        fun logEvent(name: String) {
            logEvent(name, null)
        }

        /** The companion itself, for callers that reach it as an instance. */
        @JvmStatic
        val instance: Companion
            get() = this

        fun setAnalyticsService(analyticsService: AnalyticsSink) {
            service = analyticsService
        }

        @JvmStatic
        fun setParam(key: String, value: String) {
            if (!::service.isInitialized) return
            service.setUserProperty(key, value)
        }
    }
}
