package rs.lib.mp.file

import android.os.Handler
import android.os.Looper
import app.common.AppContext
import app.http.HttpClientHolder
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.task.Task
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FileDownloadClientTaskTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.mainThreadController = controller
        ThreadControllerRegistry.registerController(controller, Thread.currentThread())
        server = StandInServer(0).start()
        HttpClientHolder.client = OkHttpClient()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun run(task: Task) {
        task.start()
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(task.isFinished)
    }

    @Test
    fun downloadsIntoTheDirectoryThenTakesTheFileFromThere() {
        val dir = FilePath(folder.root.absolutePath)
        val url = "http://localhost:${server.port}/landscape/cover/abc.jpg"
        val task = FileDownloadClientTask(url, dir)
        run(task)

        assertNull(task.error)
        assertTrue(task.wasDownloaded)
        val file = checkNotNull(task.resultFile)
        assertEquals("abc.jpg", file.nativeFile.name)
        assertTrue(file.nativeFile.length() > 0)

        val again = FileDownloadClientTask(url, dir)
        run(again)
        assertNull(again.error)
        assertEquals(file.path, again.resultFile?.path)
        assertEquals(false, again.wasDownloaded)
    }

    @Test
    fun anErrorResponseFailsTheTaskAndLeavesNoFile() {
        val dir = FilePath(folder.root.absolutePath)
        val task = FileDownloadClientTask("http://localhost:${server.port}/missing/file.bin", dir)
        run(task)

        assertNotNull(task.error)
        assertNull(task.resultFile)
        assertTrue(folder.root.listFiles()!!.none { it.name == "file.bin" })
    }
}
