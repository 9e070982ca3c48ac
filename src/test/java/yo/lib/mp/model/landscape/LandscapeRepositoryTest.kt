/*
 * The test writes two rows straight into the options database, runs the repository's load task to
 * its end and reads the results from LandscapeInfoCollection. It checks landscapes that have no
 * row, a native landscape with a stored row, and a remote landscape known only by its row.
 */
package yo.lib.mp.model.landscape

import yo.host.HostStart
import app.common.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * The landscape list as the model's load builds it: the native landscapes from their
 * descriptions, then the stored rows of options.db laid over them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LandscapeRepositoryTest {
    @Test
    fun nativeLandscapesAndStoredRowsMakeTheList() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val queries = MpOptionsDatabaseAccess.db.landscapeQueries
        // The test expects this row's values 1, 1000 and 5 to come out as isNew, timestamp and
        // openCounter for the town.
        queries.insert("com.yowindow.town", 1, 0, 0, 0, 1000, null, null, 0, 0, 0, 0, null, "[]", null, 0, 5, 0)
        // The remote row's second and third values are 0 and 1, which are expected to read back as
        // not new and notified.
        queries.insert("landscape.example/l/42", 0, 1, 0, 0, 2000, null, null, 0, 0, 0, 0, null, "[]", null, 0, 1, 0)

        val task = LandscapeRepository().loadTask
        task.start()
        HostStart.idleUntil { task.isFinished }
        assertTrue(task.isSuccess)

        val station = LandscapeInfoCollection.get("com.yowindow.station")
        // The station has no stored row, so it must still show seven trial days and no rewarded
        // trial.
        assertEquals(7, station.trialDaysCounter)
        assertFalse(station.isRewardedTrial)
        val ocean = LandscapeInfoCollection.get("com.yowindow.ocean")
        assertTrue(ocean.manifest.defaultView.water != null)

        val town = LandscapeInfoCollection.get("com.yowindow.town")
        assertTrue(town.isNew)
        assertEquals(5, town.openCounter)
        assertEquals(1000L, town.timestamp)
        // The row supplies the counters, while a default view width of 1200 is still expected on
        // the town's manifest.
        assertEquals(1200, town.manifest.defaultView.width)

        val remote = LandscapeInfoCollection.get("landscape.example/l/42")
        assertFalse(remote.isNew)
        assertTrue(remote.isNotified)
    }
}
