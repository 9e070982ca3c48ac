package app.core

/**
 * Categories of the analytics events (Analytics2.logEvent).
 */
object AnalyticsCategory {
    const val CATEGORY_ACTION = "action"
}
