package yo.lib.mp.model.landscape

import app.diagnostics.CrashReporter
import yo.lib.mp.model.YoModel

class LandscapeInfoThreadInitTaskDoStartClosure(
    val task: LandscapeInfo.ThreadInitTask, info: LandscapeInfo
) : () -> Unit {
    val info = info

    override fun invoke() {
        // Skipped if cancelled before it ran, so no listener is added and done() is never called.
        if (task.isCancelled) return
        info.mainInfo = LandscapeInfoCollection.get(info.id!!)
        if (info.mainInfo.views.size == 0) {
            CrashReporter.setStringKey("id", info.mainInfo.id)
            CrashReporter.setStringKey("rootDomain", YoModel.rootDomain)
            // A landscape with no views cannot be used; the crash keys record which id and domain
            // caused it.
            throw IllegalStateException("info.views.size is empty")
        }
        val sentInfo = info.mainInfo.copy()
        check(sentInfo.views.size != 0)
        // A sealed copy is handed to the other thread, so the two threads never share the same
        // mutable object.
        sentInfo.seal()
        task.threadController.post {
            if (task.isCancelled) return@post
            info.setContent(sentInfo)
            check(info.views.size != 0)
            // Marks the change as a thread copy so the change listener does not echo it back.
            info.delta?.isThreadCopy = true
            task.done()
        }
        info.mainInfo.onChange.addListener(info.onMainInfoChange)
    }
}
