/*
 * Sets up landscape storage and writes a landscape file into the app's files directory, then
 * inserts it into RecentCategory. It deletes the item and waits for the callback, then checks the
 * result, the file and the category's list.
 */
package app.viewitems

import yo.host.HostStart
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
import org.robolectric.annotation.Config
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
        AppContext.init("test", RuntimeEnvironment.getApplication())
        // as the host sets it up at start: no storage folder was picked
        AppServices.landscapeStorage = LandscapeStorage()
        YoStorage.landscapeStorage = AppServices.landscapeStorage
        // A real file is written so that its removal can be checked with exists().
        val file = File(RuntimeEnvironment.getApplication().filesDir, "imported.yla")
        file.writeText("landscape")
        val info = LandscapeInfo(file.path)
        // The info's local path points at the file that the delete is expected to remove.
        info.localPath = file.path
        val item = LandscapeItem("recent", file.path)
        item.info = info
        RecentCategory.organizerParams = LocationParams()
        RecentCategory.insertItem(item)

        // null means the callback has not run yet, and idleUntil waits until it turns true or
        // false.
        var deleted: Boolean? = null
        RecentCategory.deleteRecentLandscape(item) { deleted = it }
        HostStart.idleUntil { deleted != null }

        assertEquals(true, deleted)
        assertFalse(file.exists())
        assertTrue(RecentCategory.getLandscapeList().isEmpty())
    }
}
