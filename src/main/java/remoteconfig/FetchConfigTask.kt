/*
 * Fetches remote-config values as a BaseTask: doStart issues the fetch, and the completion
 * listener finishes the task with done() on success or errorFinish otherwise.
 */
package remoteconfig

import app.diagnostics.CrashReporter
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import rs.lib.mp.RsError
import rs.lib.mp.task.BaseTask
import app.log.Logger

class FetchConfigTask(private val cacheExpiration: Long) : BaseTask() {

	private fun onDownloadComplete(task: Task<Void>) {
		if (!task.isSuccessful) {
			Logger.log("Remote config download failed")
			errorFinish(RsError("error", "Error"))
			return
		}
		done()
	}

	protected override fun doStart() {
		val remoteConfig = FirebaseRemoteConfig.getInstance()
		try {
			val task = remoteConfig.fetch(cacheExpiration)
			task.addOnCompleteListener { task: Task<Void> ->
				onDownloadComplete(task)
			}
		} catch (e: NoSuchMethodError) {
			CrashReporter.recordException(e)
			errorFinish(RsError("error", "Error"))
		}
	}
}
