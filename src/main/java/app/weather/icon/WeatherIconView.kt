/*
 * Shows a weather icon taken from an array of sub-textures indexed by icon number, adding a cloud
 * layer for precipitation icons. updateFromWeather picks the day or night icon, then sets the
 * precipitation probability, which fades both sprites. Sprites are created on first use and
 * retextured after.
 */
package app.weather.icon

import app.diagnostics.CrashReporter
import app.landscape.stage.LandscapeStage
import app.ui.UiControl
import rs.lib.mp.pixi.RenderTextureDrawer
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.icon.WeatherIcon

class WeatherIconView(
    private val subTextures: Array<RenderTextureDrawer>
) : UiControl() {

    var iconIndex: Int = -1
    private var timestamp: Long = 0L
    private var iconSprite: TextureSprite? = null
    private var cloudSprite: TextureSprite? = null
    private var precipitationProbability: Float = Float.NaN

    private fun updateIcon(icon: Int) {
        // An unchanged icon returns early only when already visible; otherwise it falls through so
        // visibility is recomputed.
        if (iconIndex == icon && isVisible) {
            return
        }
        // UNSUPPORTED and -1 hide the view, and iconIndex keeps its previous value.
        val visible = icon != WeatherIcon.UNSUPPORTED && icon != -1
        isVisible = visible
        if (!visible) {
            return
        }
        // The same icon that was only hidden needs no retexturing once shown again.
        if (iconIndex == icon) {
            return
        }
        iconIndex = icon
        val texture = subTextures[icon]
        var sprite = iconSprite
        if (sprite == null) {
            sprite = TextureSprite(texture)
            sprite.setSizeMode(0x02)
            addChild(sprite)
            iconSprite = sprite
        } else {
            sprite.setTexture(texture)
        }
        sprite.alpha = 1f
        if (WeatherIcon.isPrecipitation(icon)) {
            var cloud = cloudSprite
            if (cloud == null) {
                val cloudTexture = subTextures[WeatherIcon.PRECIPITATION_CLOUD]
                cloud = TextureSprite(cloudTexture)
                cloud.setSizeMode(0x02)
                addChild(cloud)
                cloudSprite = cloud
            }
            // Thunderstorms get their own cloud texture; other precipitation icons share the plain
            // cloud.
            val cloudIcon = if (icon == WeatherIcon.THUNDERSTORM) {
                WeatherIcon.THUNDERSTORM_CLOUD
            } else {
                WeatherIcon.PRECIPITATION_CLOUD
            }
            cloud.setTexture(subTextures[cloudIcon])
            cloud.isVisible = true
            applyPrecipitationAlpha()
        } else {
            cloudSprite?.isVisible = false
        }
        setSize(sprite.width, sprite.height)
    }

    private fun applyPrecipitationAlpha() {
        val alpha = WeatherIcon.computePrecipitationChanceAlpha(precipitationProbability)
        iconSprite?.alpha = alpha
        cloudSprite?.alpha = alpha
    }

    fun updateFromWeather(weather: MomentWeather, isDay: Boolean) {
        var icon = LandscapeStage.stage.weatherIconPicker.pickForDayTime(weather, isDay)
        updateIcon(icon)
        var probability = Float.NaN
        // Without precipitation data the probability stays NaN and is still passed on.
        if (weather.sky.precipitation.have()) {
            probability = weather.sky.precipitation.probability
        }
        setPrecipitationProbability(probability)
    }

    fun setTimestamp(value: Long) {
        timestamp = value
        // Zero is still stored but reported as an unexpected value.
        if (value == 0L) {
            CrashReporter.recordException(IllegalStateException("value is 0"))
        }
    }

    fun setPrecipitationProbability(value: Float) {
        // NaN never equals itself, so setting NaN always reapplies the alpha.
        if (precipitationProbability == value) {
            return
        }
        precipitationProbability = value
        applyPrecipitationAlpha()
    }

    fun setPrecipitationIntensity(value: String) {
        // Picks a frame for the current icon and this intensity and shows it.
        val next = WeatherIcon.pickFrameIndexForIntensity(iconIndex, value)
        updateIcon(next)
    }

    fun getTimestamp(): Long = timestamp

    fun getPrecipitationProbability(): Float = precipitationProbability

    fun getPrecipitationIntensity(): String = WeatherIcon.findPrecipitationIntensity(iconIndex)

    companion object
}
