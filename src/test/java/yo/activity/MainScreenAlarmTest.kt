package yo.activity

import alarms.AlarmInfo
import alarms.AlarmInstance
import alarms.AlarmsProvider
import android.app.AlarmManager
import android.app.KeyguardManager
import android.content.ContentValues
import android.content.Context
import app.ui.Button2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.lib.mp.pixi.DisplayContainer
import yo.alarm.lib.AlarmStateManager

/**
 * An alarm that fires (as the system's alarm manager fires it) opens the main screen with the snooze panel over the
 * landscape; its dismiss button ends that ringing (a daily alarm gets its next one), and an alarm firing while the
 * main screen shows brings the panel back, whose snooze button moves the ringing ten minutes on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class MainScreenAlarmTest : ServerStart() {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val application = shadowOf(RuntimeEnvironment.getApplication())

    /** The system's alarm manager fires the next alarm. */
    private fun fire() = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.operation!!.send()

    private fun instance() = AlarmInstance.getInstances(context.contentResolver, null).single()

    @Test
    fun aFiredAlarmShowsTheSnoozePanelWhoseButtonsActOnIt() {
        Robolectric.setupContentProvider(AlarmsProvider::class.java, AlarmsProvider.AUTHORITY)
        context.contentResolver.insert(AlarmsProvider.Alarms.CONTENT_URI, ContentValues().apply {
            put("hour", 7)
            put("minutes", 0)
            put("daysofweek", 127)
            put("enabled", 1)
        })
        AlarmStateManager.updateNextAlarms(context)
        // The phone lies locked (Robolectric's keyguard answers a dismiss request without a callback only then).
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val first = instance()
        fire()
        runUntil { application.peekNextStartedActivity() != null }
        val activity = launchMain(server.rootDomain, application.nextStartedActivity)
        val fragment by lazy { activity.mainFragment() }
        val panel = { fragment.win.landscapeView.screen.getSnoozePanel() }
        runUntil { panel().isShown() }
        assertTrue(panel().isShown())
        assertEquals(AlarmStateManager.FIRED_STATE, instance().state)

        val buttons = { (panel().view as DisplayContainer).children.map { (it as app.indicator.ButtonIndicator).button } }
        fragment.win.glThreadController.post { tap(buttons()[1]) }
        runUntil { instance().id != first.id }
        assertTrue(instance().id != first.id)
        assertTrue(AlarmInfo.getAlarms(context.contentResolver, null).single().enabled)

        fire()
        runUntil { panel().isShown() && instance().state == AlarmStateManager.FIRED_STATE }
        assertTrue(panel().isShown())
        fragment.win.glThreadController.post { tap(buttons()[0]) }
        runUntil { instance().state == AlarmStateManager.SNOOZE_STATE }
        assertEquals(AlarmStateManager.SNOOZE_STATE, instance().state)
        assertTrue(fragment.requireActivity().isFinishing)
    }
}
