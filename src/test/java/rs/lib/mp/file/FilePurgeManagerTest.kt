/*
 * Checks the order the purge manager keeps between running file tasks and scheduled purges, using
 * bare tasks that the test starts and finishes by hand.
 */
package rs.lib.mp.file

import org.robolectric.RuntimeEnvironment
import app.common.AppContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.task.Task

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FilePurgeManagerTest {

    @Test
    fun purgeWaitsForRunningFileTasksAndRunsOnlyTheLatest() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val fileTask = Task()
        fileTask.start()
        FilePurgeManager.addTask(fileTask)
        val first = Task()
        val second = Task()

        FilePurgeManager.schedulePurge(first)
        FilePurgeManager.schedulePurge(second)
        assertFalse(second.isStarted)
        // While a file task runs, a newer purge replaces the pending one: first is cancelled and
        // second waits.
        assertTrue(first.isCancelled)
        // A download waiting for the purge watches it without starting it ahead of the queue.
        val timeout = FilePurgeManager.createTimeoutTask()!!
        timeout.start()
        assertFalse(second.isStarted)

        // Finishing the only running file task lets the pending purge start.
        fileTask.done()

        assertTrue(second.isRunning)
        assertFalse(first.isStarted)
        second.done()
        assertTrue(timeout.isSuccess)
        // With the purge done and none pending, no timeout task is made.
        assertNull(FilePurgeManager.createTimeoutTask())
    }
}
