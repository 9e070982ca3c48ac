/*
 * Decides whether a rainbow shows in the sky, and fades a lazily created RainbowShape in or out
 * over 1000 ms. Sky-model deltas and content visibility refresh the cached rain forecast and
 * invalidate the object. doValidate then rolls a chance seeded by location and GMT hour, creates
 * the shape on first need, lays it out again when the local day changes, and sets the fade target.
 * The tick listener is registered only while a fade runs, and updateAlpha combines fade progress
 * with sun elevation, cloud and fog.
 */
package app.rainbow

import app.landscape.stage.LandscapeStage
import app.sound.TimeFormat
import app.util.FloatMath
import renderers.DrawableFactory
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import sky.Sky
import yo.lib.mp.gl.landscape.sky.SkyObject
import app.theme.SkyModelDelta
import yo.lib.mp.model.location.LocationId
import kotlin.math.acos
import kotlin.random.Random

class RainbowController(sky: Sky) : SkyObject(sky) {
    private var rainbow: RainbowShape? = null
    private var yOffset = 0f
    private var alphaScale = 1f
    /**
     * Local start of day of the last layout, compared in doValidate to detect a new day.
     */
    private var lastDayMs = 0L
    private var hasRainExpected = false
    private var visibleTarget = false
    /**
     * Fade position from 0 to 1, used as a factor of the final alpha.
     */
    private var progress = 0f

    private var listening = false
    private lateinit var randomGenerator: Random


    private val tickListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val dt = context.ticker.deltaMs
            var done = false
            if (visibleTarget) {
                var value = progress
                // Progress moves 0.001 per ms, so a full fade takes 1000 ms, or 0.016 per 16 ms
                // tick.
                value += dt * 0.001f
                progress = value
                if (progress > 1) {
                    progress = 1f
                    done = true
                }
            } else {
                var value = progress
                value -= dt * 0.001f
                progress = value
                if (progress < 0) {
                    progress = 0f
                    // Only the end of a fade-out hides the shape; until then it stays visible.
                    checkNotNull(rainbow).setVisible(false)
                    done = true
                }
            }
            updateAlpha()
            if (done) {
                // The listener removes itself so the ticker runs it only during a fade;
                // setRainbowVisible adds it again.
                listening = false
                context.ticker.onTick.remove(this)
            }
        }
    }

    override fun doDispose() {
        if (listening) {
            listening = false
            context.ticker.onTick.remove(tickListener)
        }
        super.doDispose()
    }

    /**
     * Reports rain when the moment is current and current weather has precipitation; otherwise it
     * scans the forecast intervals from today's sunrise to sunset, converted from local hours to
     * GMT.
     */
    private fun isRainExpected(): Boolean {
        val weather = context.getLocation().weather
        val current = weather.current
        if (context.moment.isCurrent()) {
            if (current.have()) {
                if (current.weather.sky.precipitation.isPrecipitation()) {
                    return true
                }
            }
        }
        val forecast = weather.forecast
        if (!forecast.have()) {
            return false
        }
        val sunRiseSetTime = context.astro.day.getSunRiseSetTime()
        val rise = sunRiseSetTime.getRise()
        val set = sunRiseSetTime.getSet()
        val moment = context.moment
        val timeZone = moment.getTimeZone()
        val riseTime = TimeFormat.withHours(moment.getLocalTime(), rise.toFloat())
        val setTime = TimeFormat.withHours(moment.getLocalTime(), set.toFloat())
        val riseGmt = TimeFormat.localToGmt(riseTime, timeZone)
        val setGmt = TimeFormat.localToGmt(setTime, timeZone)
        val intervals = forecast.getForecastIntervals()
        var fromIndex = forecast.findForecastPointIndexForGmt(riseGmt)
        if (fromIndex == -1) fromIndex = 0
        val toIndex = forecast.findForecastPointIndexForGmt(setGmt)
        var index = fromIndex
        // Bounds are inclusive: fromIndex 2 and toIndex 5 check intervals 2 to 5, and a toIndex of
        // -1 checks none.
        while (index < toIndex + 1) {
            val interval = intervals[index]
            if (interval.getWeather().sky.precipitation.isPrecipitation()) {
                return true
            }
            index++
        }
        return false
    }

    override fun onSkyModelDelta(e: DeltaEvent) {
        val delta = e.delta as SkyModelDelta
        // Only full, context or weather deltas matter. Rain state is recomputed on a full or
        // weather delta, or on one that touches the location.
        if (!delta.all && delta.context == null && !delta.weather) return

        val locationDelta = delta.context
        if (delta.all || delta.weather || (locationDelta != null && (locationDelta.all || locationDelta.location))) {
            updateRainState()
        }
        invalidate()
    }

    override fun doContentVisible(visible: Boolean) {
        if (!visible) return
        updateRainState()
        invalidate()
    }

    override fun doValidate() {
        val content = getSkyModel()
        val model = context
        val moment = model.moment
        val momentMs = moment.getLocalTime()
        val skySettings = content.isSkyVisible()
        // Without sky, visible content or daylight, the shape is hidden at once, with no fade.
        if (!skySettings || !isContentVisible() || !model.isDaylight()) {
            val current = rainbow
            if (current != null) {
                current.setVisible(false)
                visibleTarget = false
            }
            return
        }

        // Whole GMT hours since the epoch, so the seed, and with it the chance below, stays the
        // same for a location within each hour.
        val dayHours = model.astro.moment.getGmt() / 3600000L
        val locationId = checkNotNull(model.getLocation().getResolvedId())
        val longId = LocationId.getLong(locationId)

        if (TimeFormat.isNaN(longId)) {
            throw IllegalStateException("Unexpected locationId, not a long, id=$locationId")
        }
        randomGenerator = Random((longId + dayHours) * 1111151)

        val chance = randomGenerator.nextFloat()

        val weather = model.getWeather()
        val temperature = weather.temperature.getValue()
        val shouldHaveRainbow = weather.have &&
                temperature >= 5f && temperature <= 25f &&
                hasRainExpected && model.isDaylight() &&
                chance < 0.1f

        var result: RainbowShape? = rainbow
        // The shape is created once and kept as a child even after it fades out.
        if (shouldHaveRainbow && result == null) {
            name = "RainbowBox"
            val textureAtlas = LandscapeStage.accessor.getInstance().landscapeTextures.getSkyTextures()
            val texture = textureAtlas.getRainbowTexture()
            val box = DrawableFactory.createAnimatedDrawable(texture)
            result = box
            rainbow = result
            addChild(result)
        }
        if (result == null) {
            return
        }
        setRainbowVisible(shouldHaveRainbow)
        // A shape that is still fading out stays visible, so layout and alpha keep running until
        // the fade ends.
        if (!result.isVisible()) return

        val dayMs = TimeFormat.withHours(momentMs, 0f)
        val newDay = dayMs != lastDayMs
        // The layout is redone when lastDayMs counts as NaN, or in live mode whenever the local
        // day has changed since the last layout.
        val hasChange = TimeFormat.isNaN(lastDayMs) || (moment.isLive() && newDay)
        if (hasChange) {
            lastDayMs = dayMs
            layoutRainbow(result)
        }
        updateAlpha()
    }

    /**
     * Showing makes the shape visible at once while progress climbs; hiding leaves it visible
     * until the listener reaches 0. A call with an unchanged target does nothing.
     */
    private fun setRainbowVisible(visible: Boolean) {
        if (visibleTarget == visible) return
        visibleTarget = visible
        if (visible) {
            checkNotNull(rainbow).setVisible(true)
        }
        if (listening) {
            return
        }
        listening = true
        context.ticker.onTick.add(tickListener)
        updateAlpha()
    }

    /**
     * Alpha is progress × alphaScale × elevation mapped from 5..10 onto 0..1 × (1 − overcast
     * phase) × (1 − fog density at 1500); progress 1, alphaScale 0.2333855, elevation 7.5,
     * overcast 0.2 and no fog give about 0.093.
     */
    private fun updateAlpha() {
        val stage = checkNotNull(rainbow)

        stage.setY(getHeight() + yOffset)
        val light = context.getLight()
        val sunState = light.getSunMoonState()
        val alt = sunState.sun.elevation
        val vw = context.weather

        val sky = vw.sky
        val overcast = sky.getOvercastTransitionPhase()
        val transparentCloudFactor = 1 - overcast
        val t = context.fog.getDensity(1500f)
        val cloudy = 1 - t

        val value = FloatMath.mapRange(alt.toFloat(), 5f, 10f, 0f, 1f)

        stage.setAlpha(progress * alphaScale * value * transparentCloudFactor * cloudy)
    }

    /**
     * Radius 350 to 550 and a horizontal shift of up to 60% of the width either way come from the
     * unseeded default Random, so layouts differ between runs, unlike the seeded chance.
     */
    private fun layoutRainbow(shape: RainbowShape) {
        val random = Random
        var offsetX = 350 + 200 * random.nextFloat()
        var offsetY = (random.nextFloat() * 0.6).toFloat()
        if (random.nextFloat() < 0.5f) offsetY = -offsetY
        val rainWidth = getWidth()
        var maxRadius = offsetX
        var relativeY = maxRadius - 198.0829f
        // Radius above 198.0829 keeps the acos argument in 0..1; radius 400 gives relativeY 201.9,
        // endAngle ≈ 0.529, so the arc spans about −2.613 to −0.529.
        var endAngle = (1.5707963267948966 - acos(relativeY / maxRadius)).toFloat()
        var startAngle = -3.1415927f + endAngle
        endAngle = -endAngle
        shape.radius = maxRadius
        shape.setAngles(startAngle, endAngle)
        shape.width = 120f

        val horizontalOffset = getWidth() / 2f + offsetY * rainWidth
        shape.setX(horizontalOffset)
        yOffset = relativeY + 0
        alphaScale = 0.2333855f
        updateAlpha()
    }

    private fun updateRainState() {
        hasRainExpected = isRainExpected()
    }
}
