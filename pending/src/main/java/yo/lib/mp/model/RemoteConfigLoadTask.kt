package yo.lib.mp.model

import app.common.DebugFlags
import app.common.Log2
import app.xml.XmlLocator
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.task.TimeoutTask

/**
 * The defaults XML loads first; the download, if required, runs after it in sequence.
 */
class RemoteConfigLoadTask(private val defaultsXmlLocator: XmlLocator) : TaskGroup() {
    override fun doInit() {
        val service = YoModel.remoteConfig.service
        service.setEnabled(DebugFlags.remoteConfig)
        add(service.loadXml(this.defaultsXmlLocator), true, "successive")
        if (!YoModel.remoteConfig.isDownloadRequired) return
        val downloadTask = YoModel.remoteConfig.createDownloadTask()
        val wasDownloaded = YoRemoteConfig.wasDownloaded()
        // First download waits up to 3000 ms so startup is not blocked; once a config exists the
        // timeout is 0.
        val timeoutTask = TimeoutTask(if (wasDownloaded) 0L else 3000L, downloadTask)
        if (!wasDownloaded) {
            timeoutTask.onFinishCallback = object : Task.Callback {
                override fun onFinish(event: TaskEvent) {
                    if (timeoutTask.timedOut) {
                        Log2.info("RemoteConfigDownloadTask timeout")
                    }
                }
            }
        }
        add(timeoutTask, true, "successive")
    }
}
