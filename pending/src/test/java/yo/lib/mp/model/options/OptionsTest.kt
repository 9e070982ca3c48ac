package yo.lib.mp.model.options

import android.os.Handler
import android.os.Looper
import app.common.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.task.Task
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import yo.lib.mp.model.YoModel
import java.io.File

/**
 * The options tree written to options.json and read back by the load task, as the model's load
 * does it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OptionsTest {
    private lateinit var options: Options

    @Before
    fun setUp() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.mainThreadController = controller
        ThreadControllerRegistry.registerController(controller, Thread.currentThread())
        options = Options()
        YoModel.options = options
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(condition())
    }

    private fun load(task: Task) {
        task.start()
        waitFor { task.isFinished }
    }

    private fun saveChanges() {
        GeneralOptions.gmtCorrectionMinutes = 90
        GeneralOptions.Fun.isEnabled = false
        options.apply()
        waitFor { File(options.path).let { it.exists() && it.readText().contains("90") } }
        // back to the defaults, as a fresh start would have them
        Options.root.readJson(null)
        assertEquals(0, GeneralOptions.gmtCorrectionMinutes)
    }

    @Test
    fun optionsAreSavedAndReadBack() {
        load(options.loadTask)
        assertTrue(options.isLoaded)
        saveChanges()

        load(OptionsLoadTask(options))
        assertEquals(90, GeneralOptions.gmtCorrectionMinutes)
        assertFalse(GeneralOptions.Fun.isEnabled)
    }

    @Test
    fun backupFileIsReadWhenTheMainFileIsMissing() {
        load(options.loadTask)
        saveChanges()
        val file = File(options.path)
        assertTrue(file.renameTo(File(options.path + ".oldFile")))

        load(OptionsLoadTask(options))
        assertEquals(90, GeneralOptions.gmtCorrectionMinutes)
    }

    @Test
    fun brokenFileLeavesTheDefaultsAndStillOpensTheOptions() {
        File(options.path).writeText("{ not json")
        val task = OptionsLoadTask(options)
        load(task)
        assertFalse(task.isSuccess)
        assertTrue(options.isLoaded)
        assertEquals(0, GeneralOptions.gmtCorrectionMinutes)
    }
}
