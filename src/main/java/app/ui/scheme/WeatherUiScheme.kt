/*
 * Derives the HUD theme values (text color and alpha, background colors and alphas, focus color)
 * from the landscape's sky, weather and sun elevation, and hands them to the UiManager. subscribe
 * adds listeners for landscape changes and context deltas and applies once at once; each relevant
 * event reschedules a ThreadBoundCall whose task runs applyScheme. applyScheme uses a plain scheme
 * for picture landscapes without sky, otherwise it fills a scheme from the current clouds, or from
 * both current and next clouds blended by the transition phase. The day, twilight and night preset
 * maps supply base keys, and one scratch HslColor is shared by every colour step. unsubscribe
 * removes the same listener instances that subscribe added.
 */
package app.ui.scheme

import app.common.DebugFlags
import app.common.Log2
import app.common.Task2
import app.ui.UiManager
import app.util.FloatMath
import color.ColorConverter
import color.ColorPicker
import color.HslColor
import app.state.Devices
import observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadBoundCall
import yo.lib.mp.gl.landscape.core.LandscapeContainer

class WeatherUiScheme(private val uiManager: UiManager, private val landscapeNest: LandscapeContainer) {
    /**
     * targetValues is the map passed to uiManager on every apply; the two cloud maps are scratch
     * used only during a clouds transition. All three live across calls, so a key that a later
     * fill does not write keeps its earlier value.
     */
    private val targetValues = HashMap<String, Any>()
    private val cloudsValues = HashMap<String, Any>()
    private val cloudsNextValues = HashMap<String, Any>()
    /**
     * Scratch HSL colour shared by all fill methods: each rgbToHsl overwrites it, so a saturation
     * or lightness edit must be read back with hslToRgb before the next conversion.
     */
    private var tmpColor = HslColor()
    private val updateTask: Task2 = object : Task2 {
        override fun run() {
            applyScheme()
        }
    }
    private val dayValues: HashMap<String, Any>
    private val twilightValues: HashMap<String, Any>
    private val nightValues: HashMap<String, Any>
    /**
     * Listeners only call reschedule on this ticker; applyScheme runs when the ticker fires
     * updateTask.
     */
    private val ticker = ThreadBoundCall(updateTask, "UiSchemeController")
    private val landscapeListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            scheduleUpdate()
        }
    }
    private val contextDeltaListener: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            val delta = event.delta as LandscapeContextDelta
            var scheduleUpdate = delta.all
                    || delta.sky
                    || delta.weather
                    || delta.season
                    || delta.light
            if (!scheduleUpdate) {
                // A moment change that only touches astro data does not affect the scheme
                val momentModelDelta = delta.momentModelDelta
                // A delta with no moment part also counts as a change; a moment delta is skipped
                // only when astro is set and all, weather, day and moment are clear.
                scheduleUpdate = momentModelDelta == null
                        || momentModelDelta.all
                        || momentModelDelta.weather
                        || momentModelDelta.day
                        || momentModelDelta.moment
                        || !momentModelDelta.astro
            }
            if (!scheduleUpdate) {
                return
            }
            scheduleUpdate()
        }
    }

    /**
     * All three presets define the same nine keys so copyKeys can read any of them. On tablets
     * outside debug mode the day and twilight background alphas are raised (0.6 to 0.8, 0.65 to
     * 0.9); night keeps a dimmed text alpha of 0.6 that the sky fills fade toward.
     */
    init {
        dayValues = HashMap()
        dayValues["color"] = 0xFFFFFF
        dayValues["alpha"] = 1f
        dayValues["minorColor"] = 0xFFFFFF
        var dayAlpha = 0.6f
        if (Devices.isTablet() && !DebugFlags.isDebug) {
            dayAlpha = 0.8f
        }
        dayValues["backgroundAlpha"] = dayAlpha
        dayValues["backgroundColor"] = 0xACB0B5
        dayValues["darkBackgroundAlpha"] = dayAlpha
        dayValues["darkBackgroundColor"] = 0x8C9096
        dayValues["denseBackgroundAlpha"] = 0.9f
        dayValues["highlightColor"] = 0x6A9343
        twilightValues = HashMap()
        twilightValues["color"] = 0xFFFFFF
        twilightValues["alpha"] = 1f
        twilightValues["minorColor"] = 0xFFFFFF
        var twilightAlpha = 0.65f
        if (Devices.isTablet() && !DebugFlags.isDebug) {
            twilightAlpha = 0.9f
        }
        twilightValues["backgroundAlpha"] = twilightAlpha
        twilightValues["darkBackgroundAlpha"] = twilightAlpha
        twilightValues["backgroundColor"] = 0x5E97C2
        twilightValues["darkBackgroundColor"] = 0x6186A3
        twilightValues["denseBackgroundAlpha"] = 0.9f
        twilightValues["highlightColor"] = 0x6A9343
        nightValues = HashMap()
        nightValues["color"] = 0xEEEEEE
        nightValues["alpha"] = 0.6f
        nightValues["minorColor"] = 0xEEEEEE
        nightValues["backgroundAlpha"] = 0.55f
        nightValues["backgroundColor"] = 0x202020
        nightValues["darkBackgroundAlpha"] = 0.55f
        nightValues["darkBackgroundColor"] = 0x000000
        nightValues["denseBackgroundAlpha"] = 0.9f
        nightValues["highlightColor"] = 0x6A9343
    }

    fun unsubscribe() {
        landscapeNest.landscapeChanged.removeListener(landscapeListener)
        landscapeNest.context.onChange.removeListener(contextDeltaListener)
    }

    /**
     * Applies once after subscribing so the values are current before any change event arrives.
     */
    fun subscribe() {
        landscapeNest.landscapeChanged.addListener(landscapeListener)
        landscapeNest.context.onChange.addListener(contextDeltaListener)
        applyScheme()
    }

    /**
     * Keys of b that are not in the attribute name list are left untouched.
     */
    private fun copyKeys(a: HashMap<String, Any>, b: HashMap<String, Any>) {
        val count = ThemeAttributeNames.getAttributeNames().size
        for (i in 0 until count) {
            val key = ThemeAttributeNames.getAttributeNames()[i]
            // Throws if a source scheme lacks any key listed by ThemeAttributeNames.getAttributeNames(), so
            // each preset map must define all of them.
            val value = checkNotNull(a[key])
            b[key] = value
        }
    }

    /**
     * Background colours are blended and alphas mapped over f, while color and minorColor switch
     * rather than blend: f = 0.4 takes a's, f = 0.5 takes b's. Keys not written here keep what
     * applyScheme copied into result from a beforehand.
     */
    private fun blendSchemes(a: HashMap<String, Any>, b: HashMap<String, Any>, result: HashMap<String, Any>, f: Float) {
        if (a["backgroundColor"] == null) {
            throw IllegalStateException("missing a.backgroundColor")
        }

        if (b["backgroundColor"] == null) {
            throw IllegalStateException("missing b.backgroundColor")
        }

        result["backgroundColor"] = ColorPicker.blend((a["backgroundColor"] as Int), (b["backgroundColor"] as Int), f)
        result["darkBackgroundColor"] = ColorPicker.blend((a["darkBackgroundColor"] as Int), (b["darkBackgroundColor"] as Int), f)
        result["backgroundAlpha"] = FloatMath.mapRange(f, 0f, 1f, (a["backgroundAlpha"] as Float), (b["backgroundAlpha"] as Float))
        result["darkBackgroundAlpha"] = FloatMath.mapRange(f, 0f, 1f, (a["darkBackgroundAlpha"] as Float), (b["darkBackgroundAlpha"] as Float))
        result["color"] = checkNotNull(if (f < 0.5) a["color"] else b["color"])
        result["minorColor"] = checkNotNull(if (f < 0.5) a["minorColor"] else b["minorColor"])
    }

    private fun applyScheme() {
        val landscape = landscapeNest.getLandscape()
        val info = landscape.requireInfo()
        // A picture landscape that does not want a sky ignores clouds and light entirely and gets
        // the fixed plain scheme.
        if (info.manifest.type == "picture" && !info.defaultView.manifest.wantSky) {
            Log2.debug("no sky photo")
            fillPlainScheme(targetValues)
            uiManager.applyValues(targetValues)
            uiManager.refresh()
            return
        }
        val sky = landscapeNest.context.momentModel.weather.sky
        val clouds = sky.clouds.value
        val cloudsNext = sky.cloudsNext.value
        val f = sky.cloudsTransitionPhase
        // A phase of exactly 0 means no clouds transition, so only the current clouds are filled;
        // otherwise both are filled into scratch maps, the current one is copied as a base and the
        // colours and alphas are blended on top.
        if (f == 0f) {
            fillSkyScheme(targetValues, clouds)
        } else {
            fillSkyScheme(cloudsValues, clouds)
            fillSkyScheme(cloudsNextValues, cloudsNext)
            copyKeys(cloudsValues, targetValues)
            blendSchemes(cloudsValues, cloudsNextValues, targetValues, f)
        }
        uiManager.applyValues(targetValues)
        uiManager.refresh()
    }

    /**
     * Three branches by clouds and sun: overcast uses the rendered sky colour whatever the sun,
     * elevation at or above -7 starts from the twilight preset, and lower elevations start from
     * the night preset. The day preset is read only in the overcast branch.
     */
    private fun fillSkyScheme(result: HashMap<String, Any>, target: String?) {
        val sunMoonState = landscapeNest.context.momentModel.astro.getSunMoonState()
        val sunElevation = sunMoonState.sunPosition.elevation
        // The darker focus colour is used once the sun is below an elevation of -1.
        result["focusColor"] = if (sunElevation < -1) 0x1B3853 else 0x2B6794
        if (target == "overcast") {
            val skyColor = landscapeNest.context.skyModel.getSkyColor()
            ColorConverter.rgbToHsl(skyColor, tmpColor)
            val skyColorLightness = tmpColor.lightness
            // The sky colour is mixed with a fixed blue-grey, desaturated to 0.2 and darkened to
            // 90% lightness clamped to 0.15..0.65; the dark variant is 0.08 darker, not below
            // 0.05. Example: mixed lightness 0.8 gives 0.72, clamped to 0.65, dark 0.57.
            var backgroundColor = ColorPicker.mix(0xACC3D6, skyColor)
            ColorConverter.rgbToHsl(backgroundColor, tmpColor)
            tmpColor.saturation = 0.2f
            val lightness0 = Math.min(0.65f, tmpColor.lightness * 0.9f).coerceAtLeast(0.15f)
            tmpColor.lightness = lightness0
            backgroundColor = ColorConverter.hslToRgb(tmpColor)
            tmpColor.lightness = Math.max(lightness0 - 0.08f, 0.05f)
            val darkBackgroundColor = ColorConverter.hslToRgb(tmpColor)
            copyKeys(dayValues, result)
            result["backgroundColor"] = backgroundColor
            result["darkBackgroundColor"] = darkBackgroundColor
            result["backgroundAlpha"] = 0.65f
            result["darkBackgroundAlpha"] = 0.65f
            // Text alpha stays at the day preset's 1 while the sky lightness is above 0.75 and
            // falls toward the night alpha as the sky darkens.
            if (skyColorLightness <= 0.75f) {
                result["alpha"] = FloatMath.mapRange(skyColorLightness, 0.75f, 0.3f, 1f, nightValues["alpha"] as Float)
            }
            return
        }
        val sky = landscapeNest.landscape.getCurrentView()
        val skyModel = sky.getSkyGradient()
        if (sunElevation >= -7) {
            copyKeys(twilightValues, result)
            var alpha = twilightValues["backgroundAlpha"] as Float
            // Clear skies use a thin background (0.45), partly cloudy a dense one (0.8) and other
            // clouds keep the twilight preset alpha. lightFactor picks the gradient position: 0.5
            // reads colorAt(127).
            var lightFactor = 0.5f
            when (target) {
                "clear" -> {
                    alpha = 0.45f
                }

                "partlyCloudy" -> {
                    lightFactor = FloatMath.mapRange(sunElevation.toFloat(), 5f, 3f, 0.5f, 0.3f)
                    alpha = 0.8f
                }
            }

            val skyColor = skyModel.colorAt((255 * lightFactor).toInt())
            ColorConverter.rgbToHsl(skyColor, tmpColor)
            // Below elevation 9 the fade factor is (elevation - 9) / -16: 9 gives 0, 1 gives 0.5,
            // -7 gives 1. At 0.5 the text alpha is 1 - 0.4 * 0.5 = 0.8 and the background alpha is
            // scaled by 0.6, so clear 0.45 becomes 0.27.
            if (sunElevation < 9) {
                val f = ((sunElevation - 9) / -16f).toFloat()
                result["alpha"] = 1 - (1 - (nightValues["alpha"] as Float)) * f
                alpha *= 1 - 0.8f * f
            }
            result["backgroundAlpha"] = alpha
            // Mostly cloudy returns early with its own elevation-driven saturation and alpha,
            // skipping the saturation cap and alpha offset below.
            if (target == "mostlyCloudy") {
                val saturation = FloatMath.mapRange(sunElevation.toFloat(), 10f, 5f, 0.4f, 0.2f)
                tmpColor.saturation = saturation
                val lightness0 = tmpColor.lightness * 0.9f
                tmpColor.lightness = lightness0
                val backgroundColor = ColorConverter.hslToRgb(tmpColor)
                tmpColor.lightness = Math.max(lightness0 - 0.1f, 0.15f)
                val darkBackgroundColor = ColorConverter.hslToRgb(tmpColor)
                val backgroundAlpha = FloatMath.mapRange(sunElevation.toFloat(), 5f, 2f, 0.8f, 0.6f)
                result["backgroundAlpha"] = backgroundAlpha
                result["darkBackgroundAlpha"] = backgroundAlpha
                result["backgroundColor"] = backgroundColor
                result["darkBackgroundColor"] = darkBackgroundColor
                return
            }
            // Saturation is capped at 0.5 and lightness lowered by 0.1 except for partly cloudy;
            // the dark variant is a further 0.15 darker. Both backgrounds get the faded alpha plus
            // 0.05, so the clear example above ends at 0.32.
            val saturation = tmpColor.saturation
            if (saturation > 0.5f) {
                tmpColor.saturation = 0.5f
            }
            var lightness = tmpColor.lightness
            if (target != "partlyCloudy") {
                lightness -= 0.1f
                tmpColor.lightness = lightness
            }
            val backgroundColor = ColorConverter.hslToRgb(tmpColor)
            tmpColor.lightness = lightness - 0.15f
            val darkBackgroundColor = ColorConverter.hslToRgb(tmpColor)
            val backgroundAlpha = alpha + 0.05f
            result["backgroundAlpha"] = backgroundAlpha
            result["darkBackgroundAlpha"] = backgroundAlpha
            result["backgroundColor"] = backgroundColor
            result["darkBackgroundColor"] = darkBackgroundColor
        } else {
            var f = 1f
            if (sunElevation > -7) {
                f = ((sunElevation - 0) / -7f).toFloat()
            }
            copyKeys(nightValues, result)
            // Night reads the gradient at position 0 and lightens it by 0.15 for the background,
            // so the dark background keeps the gradient's own lightness.
            val skyColor = skyModel.colorAt(0)
            ColorConverter.rgbToHsl(skyColor, tmpColor)
            val lightness = tmpColor.lightness + 0.15f
            tmpColor.lightness = lightness
            var backgroundColor = ColorConverter.hslToRgb(tmpColor)
            tmpColor.lightness = lightness - 0.15f
            var darkBackgroundColor = ColorConverter.hslToRgb(tmpColor)
            if (sunElevation > -7) {
                backgroundColor = ColorPicker.blend(0x4C525A, backgroundColor, f)
                darkBackgroundColor = ColorPicker.blend(0x3D4044, darkBackgroundColor, f)
            }
            result["backgroundColor"] = backgroundColor
            result["darkBackgroundColor"] = darkBackgroundColor
        }
    }

    /**
     * Uses fixed slate colours whose lightness falls from their own value at elevation 0 toward
     * 0.15 and 0.08 at -7, with text alpha going from 0.9 to 0.5 and background alphas held at
     * 0.95. Only these seven keys are written, so other keys in the map keep earlier values.
     */
    private fun fillPlainScheme(result: HashMap<String, Any>) {
        val sunMoonState = landscapeNest.context.momentModel.astro.getSunMoonState()
        val sunElevation = sunMoonState.sunPosition.elevation
        val focusColor = if (sunElevation < -1) 0x1B3853 else 0x2B6794
        val skyColor = 0x4C5B6D

        ColorConverter.rgbToHsl(skyColor, tmpColor)
        val backgroundLightness = FloatMath.mapRange(sunElevation.toFloat(), 0f, -7f, tmpColor.lightness, 0.15f)
        tmpColor.lightness = backgroundLightness
        var backgroundColor = ColorConverter.hslToRgb(tmpColor)
        ColorConverter.rgbToHsl(0x35404D, tmpColor)
        val darkBackgroundLightness = FloatMath.mapRange(sunElevation.toFloat(), 0f, -7f, tmpColor.lightness, 0.08f)
        tmpColor.lightness = darkBackgroundLightness
        var darkBackgroundColor = ColorConverter.hslToRgb(tmpColor)
        val alpha = FloatMath.mapRange(sunElevation.toFloat(), 0f, -7f, 0.9f, 0.5f)
        result["focusColor"] = focusColor
        result["backgroundAlpha"] = 0.95f
        result["darkBackgroundAlpha"] = 0.95f
        result["backgroundColor"] = backgroundColor
        result["darkBackgroundColor"] = darkBackgroundColor
        result["color"] = 0xFFFFFF
        result["alpha"] = alpha
    }

    private fun scheduleUpdate() {
        ticker.reschedule()
    }

    companion object {
    }
}
