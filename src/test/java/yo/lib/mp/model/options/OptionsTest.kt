/*
 * Saves a changed option to options.json through Options.apply, puts the in-memory tree back to
 * its defaults, and reads the file again with a new OptionsLoadTask to check that the saved value
 * returns. It also checks that the ".oldFile" backup is read when the main file is gone, and that
 * a broken file leaves the defaults in place. setUp points YoModel at a fresh Options and deletes
 * both files, so each test starts with nothing saved.
 */
package yo.lib.mp.model.options

import yo.host.HostStart
import app.common.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.task.Task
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
        options = Options()
        YoModel.options = options
        File(options.path).delete()
        File(options.path + ".oldFile").delete()
    }

    /**
     * idleUntil reports whether the condition came true, so a timeout fails the test here instead
     * of letting it go on with a task that has not finished.
     */
    private fun waitFor(condition: () -> Boolean) = assertTrue(HostStart.idleUntil(condition))

    private fun load(task: Task) {
        task.start()
        waitFor { task.isFinished }
    }

    /** Saves a changed gmt correction and goes back to the defaults; gives the saved value. */
    private fun saveChanges(): Int {
        // the options tree is one per process, so the value differs from whatever an earlier test left
        val minutes = GeneralOptions.gmtCorrectionMinutes + 30
        GeneralOptions.gmtCorrectionMinutes = minutes
        GeneralOptions.Fun.isEnabled = false
        options.apply()
        // The file is written after apply returns, so the test polls until it holds the new value;
        // for example, starting from 0, minutes is 30 and the file must contain
        // "gmtCorrectionMinutes":30.
        waitFor { File(options.path).let { it.exists() && it.readText().contains("\"gmtCorrectionMinutes\":$minutes") } }
        // Reading null resets the tree to its defaults, and the check of 0 confirms it, so a later
        // read-back can only succeed from the file.
        Options.root.readJson(null)
        assertEquals(0, GeneralOptions.gmtCorrectionMinutes)
        return minutes
    }

    @Test
    fun optionsAreSavedAndReadBack() {
        load(options.loadTask)
        assertTrue(options.isLoaded)
        val minutes = saveChanges()

        load(OptionsLoadTask(options))
        assertEquals(minutes, GeneralOptions.gmtCorrectionMinutes)
        assertFalse(GeneralOptions.Fun.isEnabled)
    }

    @Test
    fun backupFileIsReadWhenTheMainFileIsMissing() {
        load(options.loadTask)
        val minutes = saveChanges()
        val file = File(options.path)
        // The rename moves the saved content to the backup name and leaves no main file.
        assertTrue(file.renameTo(File(options.path + ".oldFile")))

        load(OptionsLoadTask(options))
        assertEquals(minutes, GeneralOptions.gmtCorrectionMinutes)
    }

    @Test
    fun brokenFileLeavesTheDefaultsAndStillOpensTheOptions() {
        val before = GeneralOptions.gmtCorrectionMinutes
        File(options.path).writeText("{ not json")
        val task = OptionsLoadTask(options)
        load(task)
        // The task fails on the broken JSON, yet the options are marked loaded, so the app can
        // still open them with their defaults.
        assertFalse(task.isSuccess)
        assertTrue(options.isLoaded)
        assertEquals(before, GeneralOptions.gmtCorrectionMinutes)
    }
}
