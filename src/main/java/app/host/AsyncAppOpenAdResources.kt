/*
 * Adapts the app-open ad owner from YoHost to Scheduler: idle means its load finished, and
 * scheduled tasks go to its model loading.
 */
package app.host

import app.common.Scheduler
import app.common.Task2

class AsyncAppOpenAdResources internal constructor() : Scheduler() {

    override fun schedule(onReady: Task2) {
        YoHost.appOpenAdOwner().loadModel(onReady)
    }

    override fun isIdle(): Boolean {
        return YoHost.appOpenAdOwner().isLoadFinished()
    }
}
