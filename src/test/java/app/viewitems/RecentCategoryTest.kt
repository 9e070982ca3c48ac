package app.viewitems

import android.os.Handler
import android.os.Looper
import app.common.AppContext
import app.globals.AppServices
import app.pritavan.LandscapeItem
import app.view.LocationParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage
import java.io.File

/** Deleting a recent landscape removes its file in a task, then drops it from the category. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RecentCategoryTest {
    @Test
    fun deletedLandscapeLeavesTheCategory() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.mainThreadController = controller
        ThreadControllerRegistry.registerController(controller, Thread.currentThread())
        // as the host sets it up at start: no storage folder was picked
        AppServices.landscapeStorage = LandscapeStorage()
        YoStorage.landscapeStorage = AppServices.landscapeStorage
        val file = File(RuntimeEnvironment.getApplication().filesDir, "imported.yla")
        file.writeText("landscape")
        val info = LandscapeInfo(file.path)
        info.localPath = file.path
        val item = LandscapeItem("recent", file.path)
        item.info = info
        RecentCategory.organizerParams = LocationParams()
        RecentCategory.insertItem(item)

        var deleted: Boolean? = null
        RecentCategory.deleteRecentLandscape(item) { deleted = it }
        val deadline = System.currentTimeMillis() + 10000
        while (deleted == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }

        assertEquals(true, deleted)
        assertFalse(file.exists())
        assertTrue(RecentCategory.getLandscapeList().isEmpty())
    }
}
