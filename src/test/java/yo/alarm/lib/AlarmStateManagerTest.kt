/*
 * Tests AlarmStateManager against a real AlarmsProvider registered in Robolectric. Helpers insert
 * alarm rows, build unsaved AlarmInfo values and make fixed Calendar times. Each test then checks
 * the computed times, the instance rows in the provider and what reached AlarmManager. State
 * changes go through onReceive with intents from createStateChangeIntent. Data therefore flows
 * from alarm rows to instance rows to scheduled system alarms.
 */
package yo.alarm.lib

import alarm.AlarmController
import alarms.AlarmInfo
import alarms.AlarmInstance
import alarms.AlarmsProvider
import android.app.AlarmManager
import android.app.Application
import android.content.ContentValues
import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.common.AppContext
import rs.lib.mp.event.EventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Calendar

/**
 * Uses the framework Application instead of the one the manifest names, so the app's own
 * application class is not run before these tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AlarmStateManagerTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        // Without this registration under its authority, every insert, update and query through
        // the content resolver below would find no provider.
        Robolectric.setupContentProvider(AlarmsProvider::class.java, AlarmsProvider.AUTHORITY)
    }

    /**
     * Returns the new row's id, read from the last path segment of the URI the insert returns;
     * days is the weekday bit mask, and 0 makes a one-time alarm.
     */
    private fun addAlarm(hour: Int, minutes: Int, days: Int, enabled: Boolean): Long {
        val cv = ContentValues()
        cv.put("hour", hour)
        cv.put("minutes", minutes)
        cv.put("daysofweek", days)
        cv.put("enabled", if (enabled) 1 else 0)
        val uri = context.contentResolver.insert(AlarmsProvider.Alarms.CONTENT_URI, cv)!!
        return uri.lastPathSegment!!.toLong()
    }

    /**
     * Builds an AlarmInfo that is never saved, enough for nextAlarmTime, which needs no provider
     * row.
     */
    private fun alarm(hour: Int, minutes: Int, days: Int) = AlarmInfo().also {
        it.hour = hour
        it.minutes = minutes
        it.daysOfWeek = days
    }

    /**
     * clear() drops the seconds and milliseconds of the current time, so results compare exactly;
     * month is Calendar's zero-based month.
     */
    private fun at(year: Int, month: Int, day: Int, hour: Int, minute: Int): Calendar =
        Calendar.getInstance().apply {
            clear()
            set(year, month, day, hour, minute)
        }

    @Test
    fun nextAlarmTimeIsTodayTomorrowOrTheNextWeekDay() {
        // 2026-12-12 is a Saturday.
        val now = at(2026, Calendar.DECEMBER, 12, 9, 30)
        // Now is 09:30, so a 10:00 alarm with no days still falls on the 12th.
        val later = AlarmStateManager.nextAlarmTime(alarm(10, 0, 0), now)
        assertEquals(12, later.get(Calendar.DAY_OF_MONTH))
        assertEquals(10, later.get(Calendar.HOUR_OF_DAY))
        // An alarm at exactly the current minute counts as passed and moves to the next day, the
        // 13th.
        val passed = AlarmStateManager.nextAlarmTime(alarm(9, 30, 0), now)
        assertEquals(13, passed.get(Calendar.DAY_OF_MONTH))
        // Monday to Friday: bits 0..4.
        val workday = AlarmStateManager.nextAlarmTime(alarm(10, 0, 31), now)
        // With bits 0..4 for Monday to Friday, a Saturday start skips Saturday and Sunday and
        // lands on Monday the 14th.
        assertEquals(Calendar.MONDAY, workday.get(Calendar.DAY_OF_WEEK))
        assertEquals(14, workday.get(Calendar.DAY_OF_MONTH))
    }

    @Test
    fun enabledAlarmsGetOneScheduledInstanceAndDisabledOnesNone() {
        val on = addAlarm(7, 0, 0, true)
        addAlarm(8, 0, 0, false)
        AlarmStateManager.updateNextAlarms(context)
        // The second call shows that running it again adds no duplicate instance; only one row
        // exists afterwards.
        AlarmStateManager.updateNextAlarms(context)
        val instances = AlarmInstance.getInstances(context.contentResolver, null)
        assertEquals(1, instances.size)
        assertEquals(on, instances[0].alarmId)
        // Robolectric's shadow keeps what was scheduled, so a non-null next alarm shows the
        // instance reached AlarmManager.
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        assertNotNull(shadowOf(am).nextScheduledAlarm)

        val cv = ContentValues()
        cv.put("enabled", 0)
        // Disabling the row through the provider and recomputing must delete its pending instance.
        context.contentResolver.update(AlarmsProvider.Alarms.CONTENT_URI, cv, "_id=?", arrayOf(on.toString()))
        AlarmStateManager.updateNextAlarms(context)
        assertTrue(AlarmInstance.getInstances(context.contentResolver, null).isEmpty())
    }

    @Test
    fun snoozeMovesTheInstanceAndDismissTurnsAOneTimeAlarmOff() {
        val id = addAlarm(7, 0, 0, true)
        AlarmStateManager.updateNextAlarms(context)
        val instance = AlarmInstance.getInstances(context.contentResolver, null)[0]
        val manager = AlarmStateManager()

        manager.onReceive(context, AlarmStateManager.createStateChangeIntent(context, "SNOOZE_test", instance, AlarmStateManager.SNOOZE_STATE))
        val snoozed = AlarmInstance.getInstance(context.contentResolver, instance.id)!!
        assertEquals(AlarmStateManager.SNOOZE_STATE, snoozed.state)
        // The snoozed time is rebuilt from the instance's fields. The 8 to 10 minute window allows
        // for the seconds that clear() drops and for the time the test itself takes.
        val snoozedAt = Calendar.getInstance().apply {
            clear()
            set(snoozed.year, snoozed.month, snoozed.day, snoozed.hour, snoozed.minutes)
        }
        val fromNow = snoozedAt.timeInMillis - System.currentTimeMillis()
        assertTrue(fromNow in 8 * 60_000L..10 * 60_000L)

        manager.onReceive(context, AlarmStateManager.createStateChangeIntent(context, "DISMISS_test", snoozed, AlarmStateManager.DISMISSED_STATE))
        // Dismissing deletes the instance row, and because days is 0 the alarm row is switched off
        // as well.
        assertEquals(null, AlarmInstance.getInstance(context.contentResolver, instance.id))
        val alarm = AlarmInfo.getAlarms(context.contentResolver, "_id=?", id.toString())[0]
        assertFalse(alarm.enabled)
        assertTrue(AlarmInstance.getInstances(context.contentResolver, null).isEmpty())
    }

    @Test
    fun dismissingARepeatingAlarmSchedulesItsNextTime() {
        // 127 sets bits 0 to 6, so the alarm repeats, and dismissing it must leave exactly one new
        // instance.
        addAlarm(7, 0, 127, true)
        AlarmStateManager.updateNextAlarms(context)
        val first = AlarmInstance.getInstances(context.contentResolver, null)[0]
        AlarmStateManager().onReceive(context, AlarmStateManager.createStateChangeIntent(context, "DISMISS_test", first, AlarmStateManager.DISMISSED_STATE))
        val next = AlarmInstance.getInstances(context.contentResolver, null)
        assertEquals(1, next.size)
        // A different id shows that the dismissed instance was replaced, not kept.
        assertTrue(next[0].id != first.id)
        assertTrue(AlarmInfo.getAlarms(context.contentResolver, null)[0].enabled)
    }

    @Test
    fun anAlarmFiringWhileTheMainWindowShowsGoesToItInsteadOfOpeningTheActivity() {
        AppContext.application = RuntimeEnvironment.getApplication()
        addAlarm(7, 0, 0, true)
        val host = AlarmController()
        val instance = AlarmInstance.getInstances(context.contentResolver, null)[0]
        var started: AlarmInstance? = null
        host.onAlarmStarted.addListener(EventListener { started = it })
        val fire = AlarmStateManager.createStateChangeIntent(context, "FIRE", instance, AlarmStateManager.FIRED_STATE)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        try {
            // A newly built AlarmStateManager sees this flag, so the flag lives in shared state;
            // the finally block resets it so that later tests start with the main window inactive.
            host.isMainWindowActive = true
            AlarmStateManager().onReceive(context, fire)
            assertEquals(instance.id, started?.id)
            // With the main window active, the fired instance goes to onAlarmStarted and no
            // activity is started.
            assertEquals(null, app.nextStartedActivity)

            started = null
            host.isMainWindowActive = false
            AlarmStateManager().onReceive(context, fire)
            assertEquals(null, started)
            // With the window inactive, the listener is not called, and an activity with
            // ALARM_TRIGGERED_ACTION is started instead.
            assertEquals(AlarmStateManager.ALARM_TRIGGERED_ACTION, app.nextStartedActivity.action)
        } finally {
            host.isMainWindowActive = false
        }
    }
}
