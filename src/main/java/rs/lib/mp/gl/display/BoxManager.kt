/*
 * Batches Box validation for one stage. scheduleValidation adds boxes to a pending set and
 * reschedules a single thread-bound call. When that call runs, it climbs from each pending box to
 * its topmost Box ancestor and validates that whole tree top-down. Boxes reached during a walk are
 * dropped from the set, so overlapping requests validate each box once per pass. Scheduling and
 * running must both happen on the stage's owner thread.
 */
package rs.lib.mp.gl.display

import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.common.Task2
import app.diagnostics.CrashReporter
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.ThreadBoundCall

open class BoxManager(protected val stage: Stage) {
    private var validationTask: ThreadBoundCall? = null
    private var pendingBoxes: HashSet<Box>? = null
    private val validationRunnable = object : Task2 {
        override fun run() {
            if (!stage.threadController.isOwnerThread()) throw RuntimeException("Bad thread")
            // The set is detached before work starts, so boxes invalidated during layout go into a
            // fresh set and a new scheduled pass.
            val boxes = pendingBoxes ?: return
            pendingBoxes = null
            val startCount = boxes.size
            var count = 200
            while (boxes.isNotEmpty()) {
                val box = boxes.iterator().next()
                boxes.remove(box)
                val root = findRootBox(box)
                validateBoxTree(boxes, root)
                count--
                val step = 200 - count
                // Each loop handles a whole tree, so steps should not exceed the starting count.
                // With 5 pending boxes, a report is recorded once the step reaches 36, and the
                // loop stops after 200 steps.
                if (step > startCount + 30) {
                    CrashReporter.recordException(IllegalStateException("RsBoxManager.validateAllControls(), too many iterations, count=${step}, startCount=$startCount"))
                }
                if (count == 0) {
                    val message = "RsBoxManager.validateAllBoxes(), infinite loop, after 200 attempts, terminated"
                    CrashReporter.recordException(IllegalStateException(message))
                    break
                }
            }
        }
    }

    /**
     * Climbs while the parent is still a Box; a Box whose parent is a plain container or null is
     * the root.
     */
    private fun findRootBox(box: Box): Box {
        var result: Box = box
        var container: DisplayContainer? = box
        while (container != null) {
            container = container.parent
            if (container !is Box) {
                break
            }
            result = container
        }
        return result
    }

    private fun validateBoxTree(boxes: HashSet<Box>, box: Box) {
        // Removal comes before the checks, so a disposed, hidden or off-stage box is dropped from
        // the pending set. Its subtree is not visited either.
        boxes.remove(box)
        val startTime = App.timeMillis
        if (box.isDisposed) return
        if (!box.isContentVisible()) return
        if (!box.isOnStage()) return
        box.validate()
        if (DebugFlags.trackingEnabled) {
            val d = App.timeMillis - startTime
            if (d > 0) Log2.info("box.validate(), name=$box $d")
        }
        val childrenCount = box.children.size
        var i = 0
        while (i < childrenCount) {
            (box.getChildAt(i) as? Box)?.let {
                validateBoxTree(boxes, it)
            }
            i++
        }
    }

    fun cancelValidation() {
        // The pending set is kept, so the boxes in it are processed on the next scheduled pass.
        validationTask?.onReset()
        validationTask = null
    }


    fun scheduleValidation(box: Box) {
        if (!stage.threadController.isOwnerThread()) {
            Log2.info("before the crash")
            CrashReporter.setStringKey("stage.renderer.name", stage.renderer.name)
            CrashReporter.setStringKey("currentThreadController", App.getThreadName())
            CrashReporter.setStringKey("mainThreadController", App.mainThread.toString())
            throw IllegalStateException("Thread mismatch")
        }
        (validationTask ?: ThreadBoundCall(
            validationRunnable, "RsBoxManager.validateAllBoxes()"
        ).also { validationTask = it }
                ).apply {
                    (pendingBoxes ?: HashSet<Box>().also { pendingBoxes = it }).add(box)
                    reschedule()
                }

    }

}
