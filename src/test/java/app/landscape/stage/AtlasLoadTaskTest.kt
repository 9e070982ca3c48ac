/*
 * Starts the app context, runs an AtlasLoadTask on a default headless renderer until it ends, and
 * checks that the loaded atlas has a region named "reserved".
 */
package app.landscape.stage

import stubs.gl.runTask
import stubs.gl.headlessRenderer
import android.app.Application
import app.common.AppContext
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The start's ui atlas loads from the raw resources that the density mapper names.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AtlasLoadTaskTest {

    @Test
    fun loadsTheUiAtlasForTheScreensDensity() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val renderer = headlessRenderer()

        val task = AtlasLoadTask(renderer)
        renderer.runTask(task)
        assertTrue("load failed: ${task.error}", task.isSuccess)
        // checkNotNull throws IllegalStateException if the task ended without an atlas, so
        // findRegion never runs on null.
        val atlas = checkNotNull(task.atlas)
        assertNotNull(atlas.findRegion("reserved"))
    }
}
