/*
 * Exercises the alarm screens against AlarmsProvider registered with Robolectric, with alarm rows
 * seeded through the content resolver. One test opens AlarmListActivity and expects the seeded
 * 7:45 alarm with its switch on. Another presses the row's Sound button, completes
 * RingtonePickerActivity and hands its result back to the list by hand. It then fires every alarm
 * scheduled on the shadow AlarmManager and reads the ringtone from the AlarmService start intent.
 * The last adds an alarm with "+", fires it, runs AlarmService and expects a MediaPlayer in
 * STARTED on the app's own sound. Buttons and switches are found by walking the window's decor
 * view.
 */
package yo.host.ui.alarm

import alarms.AlarmInfo
import alarms.AlarmInstance
import alarms.AlarmsProvider
import android.app.AlarmManager
import android.app.AlertDialog
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.widget.Button
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import yo.alarm.lib.AlarmService
import android.content.ContentValues
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StandInServerRule
import yo.host.HostStart

/**
 * The alarm clock's list, opened as the clock widget's time tap or the menu opens it.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmListHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun opensWithTheAlarms() {
        // Registers the provider under its authority so the inserts and the activity's queries
        // reach it; it has to come before the insert.
        Robolectric.setupContentProvider(AlarmsProvider::class.java, AlarmsProvider.AUTHORITY)
        RuntimeEnvironment.getApplication().contentResolver.insert(AlarmsProvider.Alarms.CONTENT_URI, ContentValues().apply {
            put("hour", 7)
            put("minutes", 45)
            put("daysofweek", 0)
            put("enabled", 1)
        })
        val activity = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        // Waits until some text begins with the alarm's time, so any text after it in the same
        // view still matches.
        HostStart.waitFor { HostStart.texts(activity.window.decorView).any { it.startsWith("7:45") } }
        // Exactly one Switch is expected, for the single seeded alarm, and it reflects enabled =
        // 1.
        val row = switches(activity.window.decorView)
        assertEquals(1, row.size)
        assertTrue(row[0].isChecked)
    }

    /**
     * Depth-first, so switches come out in view-tree order; other views add nothing.
     */
    private fun switches(v: android.view.View): List<Switch> = when (v) {
        is Switch -> listOf(v)
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { switches(v.getChildAt(it)) }
        else -> emptyList()
    }
}

/**
 * A row's sound button opens the ringtone picker; the alarm keeps the sound picked there and rings with it when it fires.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmSoundHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun aSoundPickedForAnAlarmIsStoredAndRingsWhenItFires() {
        Robolectric.setupContentProvider(AlarmsProvider::class.java, AlarmsProvider.AUTHORITY)
        val context = RuntimeEnvironment.getApplication()
        context.contentResolver.insert(AlarmsProvider.Alarms.CONTENT_URI, ContentValues().apply {
            put("hour", 7)
            put("minutes", 45)
            put("daysofweek", 0)
            put("enabled", 1)
            // Seeding the alarm as silent means the assertion below can only pass if the picked
            // sound was stored.
            put("ringtone", AlarmInstance.SILENT_URI.toString())
        })
        val activity = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        HostStart.waitFor { HostStart.texts(activity.window.decorView).contains("Sound") }
        views(activity.window.decorView).first { it is Button && it.text == "Sound" }.performClick()
        // The list starts the picker for a result; that request's intent starts the picker here.
        val request = shadowOf(activity).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(RingtonePickerActivity::class.java, request.intent).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.listView.performItemClick(null, 1, 1) // the app's own sound, after "Silence"
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the picker set its result and finish before the result is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric does not carry results between these activities, so the picker's code and
        // intent are passed to the list against the same request intent.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals(RingtonePickerActivity.yoWindowSoundUri.toString(), AlarmInfo.getAlarms(context.contentResolver, null).single().ringtone)

        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // The instance scheduled before the pick was dropped with it, so its alarm finds nothing to ring.
        alarms.scheduledAlarms.forEach { it.operation!!.send() }
        shadowOf(Looper.getMainLooper()).idle()
        // Each nextStartedService call pops one recorded start; the sequence ends at null, and
        // first throws if no AlarmService start came.
        val ringing = generateSequence { shadowOf(context).nextStartedService }.first { it.component?.className == AlarmService::class.java.name }
        assertEquals(RingtonePickerActivity.yoWindowSoundUri.toString(), ringing.getStringExtra("ringtone"))
    }
}

/**
 * A new alarm keeps the app's own sound, and the alarm service plays it when the alarm fires.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmDefaultSoundHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun aNewAlarmPlaysTheAppsOwnSoundWhenItFires() {
        Robolectric.setupContentProvider(AlarmsProvider::class.java, AlarmsProvider.AUTHORITY)
        val context = RuntimeEnvironment.getApplication()
        val sound = RingtonePickerActivity.yoWindowSoundUri
        // A phone's player reads the sound from its provider; Robolectric's plays what it is told of
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            if (source != DataSource.toDataSource(context, sound)) null
            else context.contentResolver.openAssetFileDescriptor(sound, "r")!!.use { MediaInfo(it.length.toInt(), 0) }
        }
        // Robolectric's streams start silent; a phone's alarm has its volume
        context.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, 7, 0)
        val players = ArrayList<MediaPlayer>()
        // Every MediaPlayer created from here on is kept, so the one AlarmService makes can be
        // checked.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val activity = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        HostStart.waitFor { HostStart.texts(activity.window.decorView).contains("+") }
        views(activity.window.decorView).first { it is Button && it.text == "+" }.performClick()
        // The new alarm's stored ringtone must already be the app's sound, without any pick.
        assertEquals(sound.toString(), AlarmInfo.getAlarms(context.contentResolver, null).single().ringtone)

        shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.forEach { it.operation!!.send() }
        shadowOf(Looper.getMainLooper()).idle()
        val ringing = generateSequence { shadowOf(context).nextStartedService }.first { it.component?.className == AlarmService::class.java.name }
        // The recorded intent only notes the start; building the service with it runs
        // onStartCommand, which makes and starts the player.
        Robolectric.buildService(AlarmService::class.java, ringing).create().startCommand(0, 1)
        assertTrue(players.any { shadowOf(it).sourceUri == sound && shadowOf(it).state == ShadowMediaPlayer.State.STARTED })
        // The provider must report the sound's type as audio/mpeg.
        assertEquals("audio/mpeg", context.contentResolver.getType(sound))
    }
}

/**
 * Lists a view and then all its descendants, parents before children.
 */
private fun views(v: android.view.View): List<android.view.View> =
    listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
