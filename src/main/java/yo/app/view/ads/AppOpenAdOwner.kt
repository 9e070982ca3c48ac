package yo.app.view.ads

import app.common.Task2
import app.host.YoHost

/**
 * The gate that the host's activities wait on at start (YoHost.launchListener): it loads the host
 * model and tells whether that load has finished.
 */
class AppOpenAdOwner {

    fun loadModel(onReady: Task2) {
        YoHost.getInstance().loadModel(onReady)
    }

    fun isLoadFinished(): Boolean {
        return YoHost.getInstance().isLoadFinished()
    }
}
