package app.waitscreen

import stubs.gl.headlessRenderer
import android.os.Looper
import app.common.App
import app.common.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadControllerRegistry
import java.time.Duration

/** The wait screen covers the stage while its task runs and goes once the task has finished. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WaitScreenControllerTest {
    @Test
    fun screenHidesOnceItsTaskFinishes() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        App.glThreadController = ThreadControllerRegistry.mainThreadController
        val renderer = headlessRenderer(400, 300, landscape = true)
        val waitScreen = WaitScreenController(renderer)
        renderer.stage.addChild(waitScreen.box)
        var done: Boolean? = null
        waitScreen.addDoneCallback(object : WaitScreen.DoneCallback {
            override fun onDone(isDone: Boolean) {
                done = isDone
            }
        })
        val task = Task()
        task.start()

        waitScreen.start(task)
        assertTrue(waitScreen.box.isVisible)
        assertEquals(1f, waitScreen.box.alpha)

        task.done()
        val deadline = System.currentTimeMillis() + 5000
        while (done == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        }
        assertEquals(true, done)
        assertFalse(waitScreen.box.isVisible)
    }
}
