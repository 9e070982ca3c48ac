/*
 * Once the countdown fires, asks the app's tutorial controller to launch and finishes itself. A
 * companion reference reports a second live instance through the crash reporter and is cleared on
 * dispose.
 */
package tutorial

import app.diagnostics.CrashReporter

class LaunchGuide internal constructor(host: GuideHost) : AbstractGuide(host) {
    init {
        if (ourInstance != null) CrashReporter.report(IllegalStateException("ourInstance is not null"))
        ourInstance = this
    }

    override fun onLaunch() {
        AppHolder.get().tutorialController.launch()
        finish()
    }

    override fun onDispose() {
        super.onDispose()
        ourInstance = null
    }

    companion object {
        private var ourInstance: LaunchGuide? = null
    }
}
