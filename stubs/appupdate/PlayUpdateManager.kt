// Stand-in for Google Play's in-app update (the Play Core update library cannot be had here).
// With no store to ask, no update is ever available: the info says availability 1 (none) and
// install status 0 (unknown), and no update flow starts.
package appupdate

import android.app.Activity
import rs.lib.mp.event.Signal

class PlayUpdateManager : UpdateManager {
    private val statusSignal = Signal<Int>()

    override fun getStatusSignal() = statusSignal

    override fun createInfoTask(): UpdateInfoTask = object : UpdateInfoTask() {
        private val info = object : UpdateInfo {
            override fun getAvailability() = 1

            override fun getInstallStatus() = 0

            override fun isUpdateTypeAllowed(updateType: Int) = false
        }

        override fun getInfo() = info

        override fun doStart() {
            done()
        }
    }

    override fun startUpdateFlow(info: UpdateInfo, updateType: Int, activity: Activity, requestCode: Int) {
    }

    override fun onUpdateFlowFinished() {
    }

    override fun completeUpdate() {
    }

    override fun dispose() {
    }
}
