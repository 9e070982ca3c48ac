package app.screenshot

import kotlinx.serialization.json.JsonObject
import app.theme.SkyModel
import rs.lib.mp.pixi.MpPixiRenderer
import yo.lib.mp.model.location.weather.CurrentWeather
import yo.lib.mp.model.location.weather.ForecastWeather
import javax.microedition.khronos.opengles.GL10

/*
 * The store shots' calls in the forms the screenshot code uses.
 */

/** Draws one frame now, outside the surface's own loop. */
internal fun MpPixiRenderer.onDrawFrame(gl: GL10?) = renderFrame()

internal fun CurrentWeather.setDebugJson(json: JsonObject?) {
    debugJson = json
}

internal fun ForecastWeather.setDebugJson(json: JsonObject?) {
    debugJson = json
}

/** The sky's laid-out height (getHeight). */
internal val SkyModel.height: Float
    get() = getHeight()
