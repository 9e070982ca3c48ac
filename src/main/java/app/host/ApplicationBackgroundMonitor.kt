package app.host

import rs.lib.mp.event.EventListener

/**
 * Tells whether the app runs in the background, i.e. none of its activities is started. It
 * follows YoHost's activity count, whose changes come through beforeSaveSignal.
 */
class ApplicationBackgroundMonitor {
    var isInBackground = true
        private set

    val isBackground: Boolean
        get() = isInBackground

    private val activityCountListener = EventListener<Any?> {
        isInBackground = !YoHost.getInstance().isActive()
    }

    fun start() {
        YoHost.getInstance().beforeSaveSignal.add(activityCountListener)
    }
}
