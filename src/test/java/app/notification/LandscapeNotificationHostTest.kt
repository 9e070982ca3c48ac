/*
 * Loads the host and stores a home location whose landscape list is empty. It then downloads that
 * location's info from the StandInServer and waits for notification 31 on the landscapes channel.
 * Finally it clears all notifications, downloads again and checks that nothing is posted the
 * second time.
 */
package app.notification

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StandInServerRule
import yo.host.HostStart
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest

/**
 * The new-landscape notification, whose controller the host starts: the home's location info, downloaded again, lists
 * landscapes it did not list before.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeNotificationHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun aNewLandscapeAtHomeIsAnnouncedOnce() {
        val context = RuntimeEnvironment.getApplication()
        val notifications = HostStart.notifications()
        val host = HostStart.loadHost()
        // the home as last known: without landscapes
        LocationInfoCollection.put(LocationInfo.parseJsonString(
            """{"server":{"id":"${HostStart.LONDON}","name":"London","path":"2635167/6269131/2643743","latitude":"51.51","longitude":"-0.13","e_time_zone":"00:00","landscapes":{"l":[]}}}"""))
        HostStart.homeInLondon(host)

        // Both downloads are built the same way, with isForceUpdate set, so the two runs differ
        // only in what the first one already announced.
        val download = { LocationInfoDownloadTask(ServerLocationInfoRequest(HostStart.LONDON).apply { isForceUpdate = true }).also { it.start() } }
        val task = download()
        HostStart.waitFor { task.isFinished }
        HostStart.waitFor { notifications.getNotification(31) != null }
        assertEquals("landscapes", notifications.getNotification(31).channelId)
        // announced once
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        val again = download()
        HostStart.waitFor { again.isFinished }
        // waitFor cannot wait for something that should not happen, so the second download gets a
        // fixed idle time before the check.
        HostStart.idle(1000)
        assertNull(notifications.getNotification(31))
    }
}
