package app.http

import yo.host.HostStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.file.FileDownloadClientTask
import rs.lib.mp.file.FilePath
import stubs.server.StandInServerRule
import java.io.File
import java.nio.file.Files

/**
 * A landscape file fetched from the stand-in landscape server through the app's download chain
 * (FileDownloadClientTask -> FileDownloadMasterTask -> TaskFactory -> HttpFileDownloadTask).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FileDownloadTest {
    @get:Rule
    val rule = StandInServerRule()
    private lateinit var dir: File

    @Before
    fun setUp() {
        dir = Files.createTempDirectory("landscape").toFile()
    }

    @After
    fun tearDown() {
        dir.deleteRecursively()
    }

    private fun download(file: String): FileDownloadClientTask {
        val task = FileDownloadClientTask("http://landscape.${rule.server.rootDomain}/l/42/$file", FilePath(dir.path))
        task.start()
        HostStart.idleUntil { task.isFinished }
        // If the wait ended before the task finished, this assertion fails the test.
        assertTrue(task.isFinished)
        return task
    }

    @Test
    fun fileIsDownloadedOnceAndThenTakenFromTheDirectory() {
        val first = download("thumb.jpg")
        assertNull(first.error)
        assertTrue(first.wasDownloaded)
        val file = File(dir, "thumb.jpg")
        assertEquals(file.path, first.resultFile!!.path)
        assertTrue(file.length() > 0)
        // After a successful download, no ".download" file is left in the directory.
        assertFalse(File(dir, "thumb.jpg.download").exists())

        val second = download("thumb.jpg")
        assertNull(second.error)
        // The second call finds thumb.jpg already in the directory and does not fetch it again.
        assertFalse(second.wasDownloaded)
        assertEquals(file.path, second.resultFile!!.path)
    }

    @Test
    fun serverErrorReachesTheClientTask() {
        val task = download("missing.bin")
        assertNotNull(task.error)
        assertNull(task.resultFile)
        // A failed download leaves no file under the requested name.
        assertFalse(File(dir, "missing.bin").exists())
    }
}
