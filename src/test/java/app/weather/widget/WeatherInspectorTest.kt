/*
 * Builds a WeatherInspector for Tokyo's moment on a headless stage and checks the text it shows.
 * atlasOf writes a small FlatBuffers atlas in memory for the stage. inspectorOf sets up the
 * context, one shared text style, the atlas and the location, lets each test set weather values,
 * then adds and inits the inspector. Tests change the model, request a weather delta, call
 * apply(), and read the inspector's text fields.
 */
package app.weather.widget

import stubs.gl.headlessRenderer
import android.app.Application
import android.os.Looper
import app.common.AppContext
import app.landscape.buildings.FbTextureAtlas
import com.google.flatbuffers.FlatBufferBuilder
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureAtlas
import app.ui.SkinStyles
import app.ui.UiFonts
import font.TextStyle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.gl.HeadlessRenderer
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The weather inspector on a stage shows the moment's temperature and follows the model's changes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherInspectorTest {
    /**
     * A 64x64 atlas of 8x8 regions with the given names in the top row, and below them the region
     * the stage's fonts draw their glyphs in.
     */
    private fun atlasOf(renderer: HeadlessRenderer, vararg names: String): TextureAtlas {
        // Each row holds a name and its x, y, width and height as strings. The names sit side by
        // side at x = i*8, so the fourth is at 24, and the last row takes the rest of the texture
        // below y 8.
        val b = FlatBufferBuilder()
        val rows = names.mapIndexed { i, name -> listOf(name, "${i * 8}", "0", "8", "8") } +
            listOf(listOf("reserved", "0", "8", "64", "56"))
        // The strings are created before startTable because FlatBuffers cannot build another
        // object while a table is open. Each table reserves 7 slots and fills the first five.
        val regions = rows.map { row ->
            val fields = row.map { b.createString(it) }
            b.startTable(7)
            fields.forEachIndexed { slot, offset -> b.addOffset(slot, offset, 0) }
            b.endTable()
        }
        // The root table's single slot holds the vector of regions, and finish marks that table as
        // the buffer's root.
        val vector = b.createVectorOfTables(regions.toIntArray())
        b.startTable(1)
        b.addOffset(0, vector, 0)
        b.finish(b.endTable())
        val texture = MpTexture(renderer.textureManager, 64, 64, 4, ByteArray(64 * 64 * 4), 0)
        return TextureAtlas(texture, FbTextureAtlas.getRootAsFbTextureAtlas(b.dataBuffer()))
    }

    /** The weather of Tokyo's moment with the given setup, in an inspector on a stage. */
    private fun inspectorOf(setUp: (MomentModel) -> Unit): Pair<MomentModel, WeatherInspector> {
        AppContext.init("yo.app", RuntimeEnvironment.getApplication())
        val renderer = headlessRenderer()
        val stage = renderer.stage
        // One style of size 16 on the primary font serves every font slot and every style of the
        // inspector.
        val style = TextStyle(UiFonts.primaryFont(), 16)
        stage.uiManager.applyStyles(object : SkinStyles() {
            init {
                smallFontStyle = style
                mediumFontStyle = style
                timeFontStyle = style
                ampmFontStyle = style
                smallTimeFontStyle = style
                temperatureFontStyle = style
            }

            override fun defineStyles() {
            }
        })
        stage.setAtlas(atlasOf(renderer, "arrow1", "antenna", "sunrise", "sunset"))
        LocationInfoCollection.put(LocationInfo.parseJsonString(
            """{"server":{"id":"gn:1850147","name":"Tokyo","path":"1861060/1850147","latitude":"35.69","longitude":"139.69","e_time_zone":"09:00"}}"""
        ))
        val model = MomentModel(Location(LocationManager(), "test"), "test")
        model.location.select("gn:1850147")
        // Both the main looper and the renderer's callbacks are run before the selection of Tokyo
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
        renderer.threadController.processCallbacks()
        assertEquals("gn:1850147", model.location.info?.id)
        // The weather is marked as present, and setUp fills its values before the inspector is
        // built.
        model.weather.have = true
        setUp(model)

        val inspector = WeatherInspector(model)
        inspector.labelStyle = style
        inspector.valueStyle = style
        inspector.temperatureStyle = style
        inspector.timeStyle = style
        stage.addChild(inspector)
        inspector.init()
        return Pair(model, inspector)
    }

    @Test
    fun showsTheMomentTemperatureAndFollowsItsChanges() {
        val (model, inspector) = inspectorOf { it.weather.temperature.value = 21f }
        // Only the digits are compared, so signs, units and spacing do not matter.
        assertEquals("21", inspector.skinView.getText().filter { it.isDigit() })

        model.weather.temperature.value = -3f
        // The inspector's text is read only after the weather delta is requested and apply() has
        // run.
        model.requestDelta().weather = true
        model.apply()
        assertEquals("3", inspector.skinView.getText().filter { it.isDigit() })
        assertEquals(true, inspector.skinView.getText().startsWith("-"))
    }

    @Test
    fun dewPointAndHumidityShowInFieldsOfTheirOwn() {
        val (_, inspector) = inspectorOf {
            it.weather.humidity.value = 60f
            it.weather.dewPoint.value = 12f
        }
        assertEquals("60%", inspector.findTextField("[humidity]").getText())
        assertEquals("12", inspector.findTextField("[dewPoint]").getText().filter { it.isDigit() })
    }

    @Test
    fun variableWindAfterCalmShowsItsSpeed() {
        val (model, inspector) = inspectorOf { it.weather.wind.speed.value = 0f }
        val unit = inspector.findTextField("[windUnit]")
        // A calm wind at speed 0 leaves the unit hidden; a variable wind at speed 5 then shows it
        // with digits.
        assertEquals(false, unit.isVisible)

        model.weather.wind.speed.value = 5f
        model.weather.wind.direction.variable = true
        model.requestDelta().weather = true
        model.apply()
        assertEquals(true, unit.isVisible)
        assertEquals(true, unit.getText().any { it.isDigit() })
    }

    @Test
    fun aTextEndingWithANewlineKeepsOneLine() {
        val (_, inspector) = inspectorOf {}
        val field = inspector.findTextField("[description]")
        field.setText("Clear")
        val height = field.height
        // A trailing newline does not add a line, so the height stays that of the plain "Clear".
        field.setText("Clear\n")
        assertEquals(height, field.height)
    }
}
