package app.debug

import android.net.Uri
import android.view.View
import app.common.AppContext
import app.log.Logger
import app.common.Log2
import app.common.Task2
import app.landscape.importer2.LandscapeImportTask
import app.menu.ActivityResultController
import app.menu.LocationPermissionCallback
import app.menu.PermissionCallback
import app.permission.PermissionDialogRequest
import app.util.PermissionUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask

class MainFragment {
    class PermissionResultCallback(private val request: PermissionDialogRequest) : PermissionCallback() {
        override fun onPermissionResult(grantResults: IntArray) {
            val callback = request.callback
            // The cast fails with an exception when the request carries any callback other than a
            // LocationPermissionCallback.
            val locationCallback = callback as LocationPermissionCallback
            // An empty result array counts as denied, so a cancelled request never reports the
            // permission as granted.
            locationCallback.setPermissionGranted(grantResults.isNotEmpty() && PermissionUtils.allGranted(grantResults))
            locationCallback.onPermissionResult(grantResults)
        }
    }
    class HideViewListener(private val view: View) : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            view.setVisibility(View.GONE)
        }
    }

    class FilePurgeTaskFinishLogger : EventListener<Event> {
        override fun onEvent(event: Event) {
            Log2.debug("FilePurgeManager.runningFileTasks.finish")
        }
    }

    class FilePurgeTaskStartLogger : EventListener<Event> {
        override fun onEvent(event: Event) {
            Logger.debug("FilePurgeManager.runningFileTasks.start")
        }
    }

    class LandscapeImportTaskFactory(
        private val uri: Uri,
        private val fragment: MainFragment,
    ) : TaskBuilder {
        override fun build(): Task {
            val resolvedId = uri.toString()
            val task = LandscapeImportTask(resolvedId)
            task.onFinishSignal.addListener(
                object : EventListener<Event> {
                    override fun onEvent(event: Event) {
                        // A null result means the import failed; it is logged and nothing else
                        // runs, even when the task was cancelled.
                        val loadTask = task.getResult()
                        val info = loadTask
                            ?: run {
                                Log2.error("landscape import error")
                                return
                            }
                        // A cancelled import or an inactive fragment ends here, so no landscape is
                        // opened for a screen that is gone.
                        if (task.isCancelled()) {
                            return
                        }
                        if (fragment.isInactive()) {
                            return
                        }
                        // Cancel a landscape load that is still in progress before opening the imported one
                        val oldLandscapeLoadTask = fragment.landscapeLoadTask
                        if (oldLandscapeLoadTask != null && oldLandscapeLoadTask.isRunning()) {
                            oldLandscapeLoadTask.cancel()
                        }
                        Log2.info("MainFragment", "importing landscape finished - $info")
                        val main = fragment.win.openCurrentWeatherSettings2().stage.landscape.context
                        val landscapeLoadTask = OpenLandscapeTask(main, info)
                        // The fragment keeps this task so a later import can cancel it while it is
                        // still running.
                        fragment.landscapeLoadTask = landscapeLoadTask
                        landscapeLoadTask.reloadRequested = false
                        fragment.win.openCurrentWeatherSettings2().landscapeController.openLandscape(landscapeLoadTask, true)
                        // Selecting the landscape on the location is posted to run later, so the
                        // fragment may have become inactive in between and is checked again.
                        AppContext.get().threadController.post {
                            if (fragment.isInactive()) {
                                return@post
                            }
                            fragment.win.model.locationManager.mainSelectLandscape(info)
                        }
                    }
                }
            )
            return task
        }
    }

    class UriImportFinishListener(
        private val fragment: MainFragment,
        private val uri: Uri
    ) : EventListener<Event> {
        override fun onEvent(event: Event) {
            // Progress is hidden before the activity check, so it is cleared even when the
            // fragment is no longer active.
            fragment.hideProgress()
            if (fragment.isInactive()) {
                return
            }
            fragment.setLandscapeTask(fragment.createLandscapeTask(uri), true)
        }
    }

    /**
     * Does nothing once the fragment is inactive; otherwise it sets the screen listeners up again.
     */
    class ReloadMainScreenTask(private val fragment: MainFragment) : Task2 {
        override fun run() {
            if (fragment.isInactive()) {
                return
            }
            fragment.invokeSetupListeners()
        }
    }

    class NoOpEventListener : EventListener<ActivityResultController.ActivityResult> {
        override fun onEvent(event: ActivityResultController.ActivityResult) {
        }
    }

    class NoOpStatusListener : EventListener<ActivityResultController.ActivityResult> {
        override fun onEvent(event: ActivityResultController.ActivityResult) {
        }
    }

    class NoOpObjectListener : EventListener<Any> {
        override fun onEvent(event: Any) {
        }
    }

    class ResolvedIdCheckAction(
        private val fragment: MainFragment,
        private val resolvedId: String,
    ) : () -> Unit {
        override fun invoke() {
            if (fragment.isInactive()) {
                return
            }
            val mainResolvedId = fragment.win.model.locationManager.mainResolvedId
            if (mainResolvedId == resolvedId) {
                return
            }
            // The location is opened only when it differs from the current main one, which avoids
            // reopening the screen already shown.
            fragment.backStackController.open(resolvedId)
        }
    }

    private class MainLocationInfoAction(private val fragment: MainFragment) : () -> Unit {
        override fun invoke() {
            if (fragment.isInactive()) {
                return
            }
            // The main info must be present here; a null value throws IllegalStateException
            // instead of passing on.
            fragment.setMainLocation(checkNotNull(fragment.win.model.locationManager.getMainInfo()))
        }
    }

}
