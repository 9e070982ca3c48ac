/*
 * Checks WallpaperSettings' per-widget forecast day and its event signals. Location events fire
 * only when a widget's selection really changes. A select call reaches both selection and moment
 * listeners. updateMoment reaches the moment listeners only.
 */
package wallpaper

import android.app.Application
import app.host.LocationIdEvent
import app.host.MomentEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.time.Moment

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WallpaperSettingsTest {

    @Test
    fun forecastDayIsKeptPerWidgetAndToldOnlyOnChange() {
        val settings = WallpaperSettings()
        val told = ArrayList<String>()
        settings.onLocationEvent.add { told.add((it as LocationIdEvent).locationId) }
        // A widget with no selected day answers 0.
        assertEquals(0, settings.getSelectedDay(5))
        settings.selectDay(5, "#home", 2)
        // Repeating the same widget, location and day tells listeners nothing, so told ends with
        // two entries.
        settings.selectDay(5, "#home", 2)
        settings.selectDay(6, "2643743", 1)
        assertEquals(2, settings.getSelectedDay(5))
        assertEquals(1, settings.getSelectedDay(6))
        assertEquals(listOf("#home", "2643743"), told)
    }

    @Test
    fun aSelectedMomentReachesSelectionAndMomentListeners() {
        val settings = WallpaperSettings()
        val selections = ArrayList<MomentEvent>()
        val moments = ArrayList<MomentEvent>()
        settings.onSelectionChange.add { selections.add(it as MomentEvent) }
        settings.onMomentChange.add { moments.add(it as MomentEvent) }
        // select sets selectedLocationId and fires onSelectionChange and onMomentChange once each.
        settings.select("2643743", Moment())
        assertEquals("2643743", settings.selectedLocationId)
        assertEquals("2643743", selections.single().locationId)
        // The wallpaper's own moment reaches the moment listeners only.
        settings.updateMoment("#home", Moment())
        assertEquals(1, selections.size)
        assertEquals(listOf("2643743", "#home"), moments.map { it.locationId })
    }
}
