/*
 * Batches lambdas on one controller's thread and runs them in a later posted callback. enqueue
 * adds to myQueue and posts a single apply callback. applyQueue then keeps swapping the queue for
 * a fresh list and running the old one, so actions enqueued during a run are handled in the next
 * round of the same apply. While a round runs, its list is kept as myPendingList so remove can
 * still cancel items that have not run yet.
 */
package rs.lib.mp.thread

import app.common.Log2
import app.diagnostics.CrashReporter

class Deferrer(private var threadController: GlThreadController) {
    private var myCleared = false
    private val myApplyCallback: () -> Unit
    private var myApplying = false
    /**
     * True from posting the callback until it starts, so enqueue posts at most once per batch.
     */
    private var myScheduled = false
    private var myQueue: MutableList<DeferredItem> = ArrayList<DeferredItem>()
    private var myPendingList: MutableList<DeferredItem> = ArrayList<DeferredItem>()


    init {
        myApplyCallback = {
            myScheduled = false
            applyQueue()
        }
    }

    /**
     * Items added by the running actions land in the new myQueue, not in the list being iterated.
     */
    private fun runQueueSnapshot() {
        var l = myQueue
        myQueue = ArrayList<DeferredItem>()
        myPendingList = l

        for (item in l) {
            if (item.isCancelled) continue
            item.action()
        }
        myPendingList = ArrayList<DeferredItem>()
    }

    private fun applyQueue() {
        myApplying = true
        var i = 0
        while (myQueue.size != 0) {
            i++
            runQueueSnapshot()
            // Caps the rounds: when i reaches 121 the loop stops even if actions keep enqueuing
            // more work.
            if (i > 120) break
        }
        myApplying = false
        // items still left in the queue get one more run
        if (myQueue.size != 0) {
            CrashReporter.recordException(IllegalStateException("Deferrer.apply(), myQueue is not empty in the end, myQueue.length=" + myQueue.size))
            runQueueSnapshot()
            Log2.d("after fix, myQueue.length=" + myQueue.size)
        }

        if (i > 120) {
            CrashReporter.recordException(IllegalStateException("Deferrer.apply(), too many steps, program is unstable, n=$i"))
        } else if (i > 5) {
            CrashReporter.recordException(IllegalStateException("Deferrer.apply(), many steps, be careful, n=$i"))
        }
    }

    fun enqueue(runnable: () -> Unit, name: String) {
        threadController.checkThread()
        myQueue.add(DeferredItem(runnable, name))
        // While applying, new items are picked up by the running loop, so no extra post is needed.
        if (myScheduled || myApplying) return
        myScheduled = true
        threadController.postLambda(myApplyCallback)
    }

    /**
     * Removes first matched function
     */
    fun remove(lambda: () -> Unit) {
        threadController.checkThread()

        if (myCleared) return

        // A match in the running snapshot is only flagged, since it cannot be removed from the
        // list being iterated.
        val n = myPendingList.size
        for (i in 0..<n) {
            if (lambda === myPendingList[i].action) {
                myPendingList[i].isCancelled = true
                break
            }
        }

        val list = myQueue
        val m = list.size
        var index = -1
        for (i in 0..<m) {
            if (lambda === list[i].action) {
                index = i
                break
            }
        }
        if (index == -1) return
        list.removeAt(index)
    }
    fun clear() {
        myCleared = true
        myQueue.clear()
    }

    fun postImmediate(lambda: () -> Unit) {
        threadController.postLambda(lambda)
    }

    fun requestApply() {
        threadController.invokeOrPost {
            myApplyCallback()
        }
    }


    companion object {

    }
}
