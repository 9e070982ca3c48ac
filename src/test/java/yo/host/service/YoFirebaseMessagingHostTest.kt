/*
 * Feeds RemoteMessage objects straight into YoFirebaseMessagingService.onMessageReceived after the
 * host has loaded, then inspects the shadow NotificationManager. A data-only message gets 500 ms
 * of looper time and must post nothing. A message with a notification part must post notification
 * 20 on the firebase channel, whose content PendingIntent opens MainActivity with the message's
 * data plus an origin extra.
 */
package yo.host.service

import android.app.Notification
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServerRule
import yo.activity.MainActivity
import yo.host.HostStart

/**
 * Push messages: a message with a notification part is shown and opens the app with the message's data; a data-only
 * message shows nothing.
 */
@RunWith(RobolectricTestRunner::class)
class YoFirebaseMessagingHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun aNotificationMessageIsShownWithItsDataAndADataOnlyMessageIsNot() {
        val context = RuntimeEnvironment.getApplication()
        val notifications = HostStart.notifications()
        HostStart.loadHost()
        // Only create() runs; messages are delivered by calling the callback directly.
        val service = Robolectric.buildService(YoFirebaseMessagingService::class.java).create().get()

        service.onMessageReceived(RemoteMessage(mapOf("id" to "sale"), null))
        // idle has no stop condition here, so it runs the looper for the whole 500 ms before
        // emptiness is checked.
        HostStart.idle(500)
        assertTrue(notifications.allNotifications.isEmpty())

        service.onMessageReceived(RemoteMessage(mapOf("id" to "url", "url" to "https://example.com/news"),
            RemoteMessage.Notification("News", "Something new", null)))
        // getNotification looks up by id, and 20 is the id this message is expected under.
        HostStart.waitFor { notifications.getNotification(20) != null }
        val shown = notifications.getNotification(20)
        assertEquals("firebase", shown.channelId)
        assertEquals("News", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // savedIntent is the Intent the PendingIntent wraps, so its extras are read without firing
        // it.
        val opens = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component?.className)
        assertEquals("firebase-notification", opens.getStringExtra("origin"))
        assertEquals("url", opens.getStringExtra("id"))
        assertEquals("https://example.com/news", opens.getStringExtra("url"))
    }
}
