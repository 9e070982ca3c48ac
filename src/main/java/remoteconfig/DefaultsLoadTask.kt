/*
 * Applies remote-config defaults from an XML resource on the UI dispatcher; the request is
 * asynchronous, and a failure is only reported to the crash reporter.
 */
package remoteconfig

import app.common.App
import app.diagnostics.CrashReporter
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import rs.lib.mp.task.CoroutineTask

class DefaultsLoadTask(private val xmlResourceId: Int): CoroutineTask(App.uiDispatcher) {

    override fun doRun() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val task = remoteConfig.setDefaultsAsync(xmlResourceId)
        // doRun returns before the defaults are set, so nothing waits for this listener.
        task.addOnCompleteListener { task1: Task<Void> ->
            logIfFailed(task1)
        }
    }

    private fun logIfFailed(task: Task<*>) {
        if (task.isSuccessful) return
        CrashReporter.recordException(IllegalStateException("Remote config fetch failed"))
    }
}
