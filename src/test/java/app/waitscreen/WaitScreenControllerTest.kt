/*
 * Shows a WaitScreenController over a 400x300 landscape headless stage for a running task and
 * checks that the box is visible at full alpha. It then checks that finishing the task reports
 * done as true and hides the box.
 */
package app.waitscreen

import yo.host.HostStart
import stubs.gl.headlessRenderer
import app.common.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.task.Task

/** The wait screen covers the stage while its task runs and goes once the task has finished. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WaitScreenControllerTest {
    @Test
    fun screenHidesOnceItsTaskFinishes() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val renderer = headlessRenderer(400, 300, landscape = true)
        val waitScreen = WaitScreenController(renderer)
        renderer.stage.addChild(waitScreen.box)
        // This stays null until onDone runs, so the idle below can wait on it.
        var done: Boolean? = null
        waitScreen.addDoneCallback(object : WaitScreen.DoneCallback {
            override fun onDone(isDone: Boolean) {
                done = isDone
            }
        })
        val task = Task()
        // The task is already started when the screen takes it.
        task.start()

        waitScreen.start(task)
        assertTrue(waitScreen.box.isVisible)
        assertEquals(1f, waitScreen.box.alpha)

        task.done()
        HostStart.idle(5000, 16) { done != null }
        assertEquals(true, done)
        assertFalse(waitScreen.box.isVisible)
    }
}
