package yo.host.ui.alarm

import alarms.AlarmsProvider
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
        Robolectric.setupContentProvider(AlarmsProvider::class.java, AlarmsProvider.AUTHORITY)
        RuntimeEnvironment.getApplication().contentResolver.insert(AlarmsProvider.Alarms.CONTENT_URI, ContentValues().apply {
            put("hour", 7)
            put("minutes", 45)
            put("daysofweek", 0)
            put("enabled", 1)
        })
        val activity = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        HostStart.waitFor { HostStart.texts(activity.window.decorView).any { it.startsWith("7:45") } }
        val row = switches(activity.window.decorView)
        assertEquals(1, row.size)
        assertTrue(row[0].isChecked)
    }

    private fun switches(v: android.view.View): List<Switch> = when (v) {
        is Switch -> listOf(v)
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { switches(v.getChildAt(it)) }
        else -> emptyList()
    }
}
