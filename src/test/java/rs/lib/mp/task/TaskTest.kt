/*
 * Drives the task framework by hand. Step tasks finish only when the test calls done() or
 * errorFinish(), and every hook appends to one shared log, so the order of starts, finish hooks
 * and signals compares as a list. Composite, group, parallel, timeout and thread tasks are checked
 * for child order, error spreading, cancellation, retry and thread hops. Robolectric's main looper
 * is idled wherever work is posted to it.
 */
package rs.lib.mp.task

import org.robolectric.RuntimeEnvironment
import app.common.AppContext
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.RsError
import rs.lib.mp.thread.ThreadControllerRegistry
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TaskTest {
    /**
     * Shared by every Step of a test. JUnit makes a new test instance per test, so the log starts
     * empty each time.
     */
    private val log = ArrayList<String>()

    /**
     * Finishes when the test calls done() or errorFinish(); logs its hooks.
     */
    private inner class Step(name: String) : Task() {
        // Listeners are attached at construction, so the log also records starts that a parent
        // task triggers.
        init {
            this.name = name
            onStartSignal.add { log.add("$name.start") }
            onFinishSignal.add { e: TaskEvent ->
                assertSame(this, e.task)
                // The suffix tells how the step ended: cancellation is checked before error, and a
                // plain finish has no suffix.
                log.add("$name.finish" + if (isCancelled) "(cancelled)" else if (error != null) "(error)" else "")
            }
        }

        // Both doFinish overloads are logged. The expected logs show doFinish(e) running before
        // doFinish(), and both before onFinishSignal.
        override fun doFinish(e: TaskEvent) {
            log.add("${name}.doFinish(e)")
        }

        override fun doFinish() {
            log.add("${name}.doFinish()")
        }
    }

    @Before
    fun setUp() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
    }

    @Test
    fun treeRunsParallelThenSuccessiveChildrenAndFinishes() {
        val a = Step("a")
        val b = Step("b")
        val c = Step("c")
        val tree = CompositeTask()
        tree.name = "tree"
        tree.add(a)
        // A child added as "successive" waits for the child before it. The plain add of a runs at
        // once.
        tree.add(b, false, "successive")
        tree.add(c, false, "successive")
        var callbackTask: Task? = null
        // The callback receives the tree's own finish event, which is checked later with
        // assertSame.
        tree.setOnFinishCallbackFun { callbackTask = it.task }
        tree.onFinishSignal.add { log.add("tree.finish") }

        tree.start()
        // Only a has started. b and c wait behind it.
        assertEquals(listOf("a.start"), log)
        a.done()
        assertTrue(b.isRunning)
        assertFalse(c.isStarted)
        b.done()
        c.done()

        assertEquals(
            listOf(
                "a.start", "a.doFinish(e)", "a.doFinish()", "a.finish",
                "b.start", "b.doFinish(e)", "b.doFinish()", "b.finish",
                "c.start", "c.doFinish(e)", "c.doFinish()", "c.finish",
                "tree.finish"
            ), log
        )
        assertTrue(tree.isSuccess)
        assertSame(tree, callbackTask)
        // children keeps the order in which the tasks were added.
        assertEquals(listOf(a, b, c), tree.children)
    }

    @Test
    fun childErrorFailsTheTreeAndCancelsTheOtherChildren() {
        val a = Step("a")
        val b = Step("b")
        val optional = Step("optional")
        val tree = TaskGroup()
        tree.add(a)
        tree.add(b)
        // true marks the child optional. Its error is ignored and the tree keeps running, as the
        // next assertions check.
        tree.add(optional, true)
        tree.start()

        optional.errorFinish(RsError("optional", "ignored"))
        assertTrue(tree.isRunning)
        val error = RsError("loadError", "Update error")
        a.errorFinish(error)

        assertTrue(tree.isFinished)
        assertFalse(tree.isSuccess)
        assertSame(error, tree.error)
        // The remaining running child is cancelled, and its finish signal still fires, logged with
        // the cancelled suffix.
        assertTrue(b.isCancelled)
        assertEquals("b.finish(cancelled)", log.last())
    }

    @Test
    fun retriedTreeRunsAgainTheChildrenThatTheErrorCancelled() {
        val a = Step("a")
        val b = Step("b")
        val tree = CompositeTask()
        tree.add(a)
        tree.add(b)
        tree.start()
        a.errorFinish(RsError("loadError", "Update error"))

        // retry(false) starts a again. b, which the error had cancelled, runs again once a is
        // done.
        tree.retry(false)
        a.done()

        assertTrue(b.isRunning)
        b.done()
        assertTrue(tree.isSuccess)
    }

    @Test
    fun cancelledTreeCancelsItsChildrenAndAddsNoMore() {
        val a = Step("a")
        val later = Step("later")
        val tree = ParallelTask()
        tree.add(a)
        tree.add(later, false, "successive")
        tree.start()

        // cancel reaches the running child. later, which was queued behind a, never starts.
        tree.cancel()

        assertTrue(tree.isCancelled)
        assertTrue(tree.isFinished)
        assertTrue(a.isCancelled)
        assertFalse(later.isStarted)
        assertEquals(listOf("a.start", "a.doFinish(e)", "a.doFinish()", "a.finish(cancelled)"), log.subList(0, 4))
        // A finished tree refuses new children with IllegalStateException. Any other outcome fails
        // the test.
        try {
            tree.add(Step("x"))
            throw AssertionError("a finished group took a child")
        } catch (e: IllegalStateException) {
        }
    }

    @Test
    fun timeoutTaskStopsWaitingButLeavesTheTaskRunning() {
        val slow = Step("slow")
        val timeout = TimeoutTask(2000L, slow)
        timeout.start()
        assertTrue(slow.isRunning)

        // 2000 ms of fake time pass at once. The timeout task then finishes successfully with
        // timedOut set, while slow is left running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))

        assertTrue(timeout.isSuccess)
        assertTrue(timeout.timedOut)
        assertTrue(slow.isRunning)

        val fast = Step("fast")
        val waiting = TimeoutTask(2000L, fast)
        waiting.start()
        // An inner error before the deadline passes through as the timeout task's own error, and
        // timedOut stays false.
        fast.errorFinish(RsError("error", "failed"))
        assertFalse(waiting.timedOut)
        assertSame(fast.error, waiting.error)
    }

    @Test
    fun errorFinishThreadSafeFinishesOnTheTaskThread() {
        val task = Step("t")
        task.start()
        // Called from another thread, errorFinishThreadSafe does not finish the task there. After
        // join the task is still running until the main looper idles.
        val worker = Thread { task.errorFinishThreadSafe(RsError("error", "from a worker")) }
        worker.start()
        worker.join()
        assertTrue(task.isRunning)

        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(task.isFinished)
        assertEquals("error", task.error?.errorId)
    }

    @Test
    fun threadTaskBuildsOnItsThreadAndACancelledOneBuildsNothing() {
        // The builder runs on the controller's thread, here the main looper, so nothing is built
        // until the looper idles.
        val controller = ThreadControllerRegistry.mainThreadController
        val built = ArrayList<Task>()
        val task = ThreadTask(controller, TaskBuilder { Step("built").also { built.add(it) } })
        task.start()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, built.size)
        built[0].done()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(task.isSuccess)

        val cancelled = ThreadTask(controller, TaskBuilder { Step("late").also { built.add(it) } })
        cancelled.start()
        // The task is cancelled before the looper idles. The posted build then creates no task,
        // and built stays at 1.
        cancelled.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(cancelled.isCancelled)
        assertEquals(1, built.size)
    }
}
