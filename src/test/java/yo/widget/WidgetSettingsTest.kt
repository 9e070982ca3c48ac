/*
 * Checks WidgetSettings on its own, without the host. The look fields and WidgetInfo entries that
 * one instance writes through toJson are read into a fresh instance, and readJson should fire
 * changeEvent exactly once. A removal is reported only on flushChanges, and a flush with nothing
 * pending reports nothing. Under a night configuration, the device theme overrides the chosen icon
 * set.
 */
package yo.widget

import android.app.Application
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A plain Application runs these tests instead of the app's own application class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetSettingsTest {

    @Test
    fun widgetsAndLookAreStoredAndReadBack() {
        val settings = WidgetSettings()
        settings.theme = WidgetSettings.Theme.THEME_CUSTOM
        settings.textColor = 0x123456
        settings.iconSet = "color"
        settings.roundedCorners = false
        settings.addWidget(WidgetInfo(7, 3, "#home").also { it.showControls = false })
        // This location id has no "gn:" prefix and should read back unchanged.
        settings.addWidget(WidgetInfo(9, 1, "2643743"))
        val json = LinkedHashMap<String, JsonElement>()
        settings.toJson(json)

        val read = WidgetSettings()
        var changes = 0
        read.changeEvent.add { changes++ }
        // Reads the same map that toJson filled, so only the JSON format links the two instances.
        read.readJson(JsonObject(json))
        // Many fields changed, yet one readJson call fires a single change.
        assertEquals(1, changes)
        assertEquals(WidgetSettings.Theme.THEME_CUSTOM, read.theme)
        assertEquals(0x123456, read.textColor)
        assertEquals("color", read.iconSet)
        assertEquals(false, read.roundedCorners)
        // The widgets come back in the order they were added.
        assertEquals(listOf(7, 9), read.widgets.map { it.infoId })
        val forecast = read.findWidget(7)!!
        assertEquals(3, forecast.providerId)
        assertEquals("#home", forecast.locationId)
        assertEquals(false, forecast.showControls)
        assertEquals("2643743", read.findWidget(9)!!.locationId)
    }

    @Test
    fun removalIsToldOnceOnFlush() {
        val settings = WidgetSettings()
        settings.addWidget(WidgetInfo(4, 2, "#home"))
        // Flushes the add before the listener is attached, so only the removal is counted.
        settings.flushChanges()
        var changes = 0
        settings.changeEvent.add { changes++ }
        settings.removeWidget(4)
        settings.flushChanges()
        // The second flush has nothing pending, so the count stays at one.
        settings.flushChanges()
        assertEquals(1, changes)
        assertNull(settings.findWidget(4))
        assertEquals(0, settings.widgets.size)
    }

    @Test
    @Config(qualifiers = "night")
    fun deviceThemeTakesItsIconSetFromNightMode() {
        val settings = WidgetSettings()
        settings.iconSet = "color"
        settings.theme = WidgetSettings.Theme.THEME_DEVICE
        // The device theme in night mode resolves to "shape" even though "color" was chosen.
        assertEquals("shape", settings.resolveIconSet(RuntimeEnvironment.getApplication()))
        settings.theme = WidgetSettings.Theme.THEME_DARK
        // An explicit dark theme keeps the chosen set.
        assertEquals("color", settings.resolveIconSet(RuntimeEnvironment.getApplication()))
    }
}
