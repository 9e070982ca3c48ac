package app.guide

import android.content.Context
import tutorial.AbstractGuide

/**
 * The start-up guide to the alarm's snooze. It is never needed (the alarm's own snooze prompt is
 * MainAlarmController's); launched, it finishes at once.
 */
class SnoozeGuide(host: StartupGuideController) : AbstractGuide(host) {
    override fun onLaunch() {
        finish()
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun isNeeded(context: Context): Boolean = false
    }
}
