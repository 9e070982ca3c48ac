/*
 * Holds the sky's layout and colors for the current moment, and turns sun and moon angles into
 * screen positions and gradient colors. Setters and the landscape-context listener record what
 * changed in one pending SkyModelDelta through getOrCreateDelta. validateRunnable later sends that
 * delta on onChanged and clears it, and validateSky forces this at once. The sun's elevation picks
 * the sky color points, which are blended with the SkyMistCover gradient and cached in colorPoints
 * until a context change clears them. updateSunState sets the vertical angle range from the sun's
 * noon elevation, which computeSunYForElevation uses, while moon heights go through a compressed
 * elevation curve instead.
 */
package app.theme

import app.common.DebugFlags
import app.common.Log2
import app.common.Task2
import app.interpolation.FloatProperty2
import app.interpolation.Tween
import app.sound.DateParser
import app.sound.TimeFormat
import color.ColorPicker
import color.SunlightSample
import gradient.GradientControlPoint
import gradient.GradientUtils
import math.interpolation.LinearInterpolator2
import math.interpolation.SamplePoint
import observable.LandscapeContext
import observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.thread.ThreadBoundCall
import yo.lib.mp.model.location.moment.MomentModel
import java.util.Calendar

/**
 * Sky model: holds parameters of the sky rendering like sun and moon positions, size and colors.
 */
class SkyModel constructor(landscapeContext: LandscapeContext) {
    /**
     * Adapter that lets the Tween in alphaBinding read and write whiteAlpha by name; set casts its
     * value to Float, so a non-Float value throws ClassCastException.
     */
    class WhiteAlphaProperty : FloatProperty2<SkyModel>("whiteAlpha") {
        override fun get(ob: SkyModel): Float {
            return ob.getWhiteAlpha()
        }

        override fun set(ob: SkyModel, value: Any) {
            // Goes through setWhiteAlpha, so each animated step marks the whole delta as changed.
            ob.setWhiteAlpha(value as Float)
        }
    }

    /**
     * Only read here through getSunSize; no shown code assigns it, so it stays 0.
     */
    private var sunSize = 0f

    /**
     * When non-null, getSunPosition copies this point and skips the astronomical computation; the
     * point is in unscaled units.
     */
    @JvmField
    var cachedSunPosition: PointF2? = null

    /**
     * Same as cachedSunPosition, but getMoonPosition uses it.
     */
    @JvmField
    var cachedMoonPosition: PointF2? = null

    private var offsetX = 0f

    private var offsetY = 0f

    /**
     * The single pending change set; null means nothing is waiting to be sent.
     */
    private var delta: SkyModelDelta? = null

    /**
     * Cached result of getColorPoints; setting it to null makes the next call compute the points
     * again.
     */
    private var colorPoints: ArrayList<GradientControlPoint>? = null

    @JvmField
    var landscapeContext: LandscapeContext

    @JvmField
    var onChanged: Signal<DeltaEvent> = Signal<DeltaEvent>()

    /**
     * Width and height stay -1 until setSize accepts a size.
     */
    private var width = -1f

    private var height = -1f

    /**
     * NaN means no override; the value is only stored and returned by getSunAngleOverrideValue.
     */
    private var sunAngleOverride = Float.NaN

    private var enabled = true

    @JvmField
    var ready = true

    private var whiteAlpha = 1f

    private var alphaBinding: Tween = Tween.create(this, WhiteAlphaProperty())

    @JvmField
    var momentModel: MomentModel


    /**
     * NaN means no override; when it is set, getSunXForAzimuth uses it as the horizontal span in
     * place of width.
     */
    private var elevationOverride = Float.NaN

    /**
     * Defines (in degrees) range of position vertical viewport Y coordinate.
     */
    private var sunVerticalAngleRange = 40f

    /**
     * Four control points that computeSunYForElevation rewrites on every call; the zero values
     * here are only initial placeholders.
     */
    private val sunVerticalGradient: LinearInterpolator2 = LinearInterpolator2(arrayOf(
        SamplePoint(0f, 0f),
        SamplePoint(0f, 0f),
        SamplePoint(0f, 0f),
        SamplePoint(0f, 0f)
    ))

    private val skyColorGradient = SkyPaletteRamp()

    private val sunYGradient = WindCurveConfig()

    private val ambientColorGradient = PressureColorRamp()

    private val brightnessGradient = DefaultCurveConfig()

    private var scale = 1f

    private var initialized: Boolean = true

    private var dayColor = 14737632

    private var nightColor = 10332850

    private var brightness: Float = 1f

    private val colorResult = SunlightSample()

    /**
     * Sets delta to null before dispatching, so a listener that changes the model during dispatch
     * starts a new delta instead of adding to the one being sent.
     */
    private val validateRunnable: Task2 = object : Task2 {
        override fun run() {
            val d = delta
            if (d == null) return
            val e = DeltaEvent(Event.changeType(), d)
            delta = null
            onChanged.dispatch(e)
        }
    }

    /**
     * Runs on every landscape-context change and always creates or reschedules a pending delta,
     * even when no flag below is set.
     */
    private val deltaListener: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent) {
            val landscapeDelta = e.delta as LandscapeContextDelta
            val delta = getOrCreateDelta()
            delta.contextDelta = landscapeDelta
            val momentDelta = landscapeDelta.momentModelDelta
            // A full change or an astronomical change drops the cached color points, so the next
            // getColorPoints call recomputes them from the new sun elevation.
            if (landscapeDelta.all || momentDelta != null && momentDelta.astro) {
                this@SkyModel.colorPoints = null
            }
            if (landscapeDelta.light || landscapeDelta.sky) {
                delta.mist = true
                this@SkyModel.colorPoints = null
            }

            // The noon-based sun range is recomputed only for a full context change, a full moment
            // change, a new day, or a location that changed completely or was switched; every
            // other change returns here.
            if (!landscapeDelta.all && !(momentDelta != null && momentDelta.all) && !landscapeDelta.dayChanged) {
                val locationDelta = momentDelta?.location
                if (!(momentDelta != null && locationDelta != null && locationDelta.all) &&
                    !(momentDelta != null && locationDelta != null && locationDelta.switched)
                ) {
                    return
                }
            }
            updateSunState()
        }
    }

    private val validator: ThreadBoundCall

    private val elevationRange = 20f

    @get:JvmName("gradientCacheValue")
    val gradientCache: SkyMistCover

    /**
     * The listener is registered last, after every field is assigned, so no event can reach a
     * partly built model.
     */
    init {
        this.landscapeContext = landscapeContext
        momentModel = landscapeContext.momentModel
        validator = ThreadBoundCall(validateRunnable, "SkyModel.validate()")
        gradientCache = SkyMistCover(this)
        updateSunState()
        landscapeContext.onChange.addListener(deltaListener)
    }

    /**
     * Merges all changes into one delta object and asks the validator to reschedule each time, so
     * several setter calls in a row lead to one onChanged dispatch.
     */
    fun getOrCreateDelta(): SkyModelDelta {
        var result = delta
        if (result == null) {
            result = SkyModelDelta()
            delta = result
        }
        validator.reschedule()
        return result
    }

    fun setSunAngleOverride(angle: Float) {
        sunAngleOverride = angle
    }

    fun setOffset(x: Float, y: Float) {
        if (this.offsetX == x && this.offsetY == y) return
        this.offsetX = x
        this.offsetY = y
        // An offset change is recorded as setLocked(true) on the delta rather than as a size
        // change.
        getOrCreateDelta().setLocked(true)
    }

    fun setScale(value: Float) {
        if (scale == value) return
        scale = value
        getOrCreateDelta().size = true
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        getOrCreateDelta().all = true
    }

    fun setSize(width: Float, height: Float) {
        // A NaN or non-positive width is always logged and ignored. An invalid height is rejected
        // only when DebugFlags.isDebug is set; otherwise it is stored.
        if (width.isNaN() || width <= 0) {
            Log2.error("SkyModel.setSize(), unexpected width", "width=$width")
            return
        }
        if ((height.isNaN() || height <= 0) && DebugFlags.isDebug) {
            Log2.error("SkyModel.setSize(), unexpected height", "height=$height")
            return
        }
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        getOrCreateDelta().size = true
        // A new size also invalidates the mist cover's gradient.
        gradientCache.invalidate()
    }

    fun setElevationOverride(value: Float) {
        if (elevationOverride == value) return
        this.elevationOverride = value
    }

    fun setWhiteAlpha(value: Float) {
        if (whiteAlpha == value) return
        whiteAlpha = value
        getOrCreateDelta().all = true
    }

    fun getWhiteAlpha(): Float {
        return whiteAlpha
    }

    fun getAlphaBinding(): Tween {
        return alphaBinding
    }

    fun getWidth(): Float {
        return width
    }

    /** The sky's width as laid out (getWidth). */
    fun getWidth3(): Float = width

    /** Something the sky shows has changed outside its setters (a pinned sun): all of it is worked out again. */
    fun invalidate() {
        getOrCreateDelta().all = true
    }

    /** The pending changes are applied now (validateSky). */
    fun apply() = validateSky()

    fun getOffsetX(): Float {
        return this.offsetX
    }

    fun getOffsetY(): Float {
        return this.offsetY
    }

    fun getSunAngleOverrideValue(): Float {
        return sunAngleOverride
    }

    fun getSunSize(): Float {
        return sunSize
    }

    /**
     * Returns the sky color at the moon's height.
     */
    fun getSunColorIndex(): Int {
        // The moon's curved elevation is turned into a Y position, and the sky color is read at
        // that Y.
        val moonHeight = computeHorizonY(getMoonElevation().toDouble())
        return getAlphaColor(moonHeight)
    }

    fun dispose() {
        // Removing the listener stops context events from reaching this model; a running alpha
        // tween is cancelled so it stops calling setWhiteAlpha.
        landscapeContext.onChange.removeListener(deltaListener)
        gradientCache.dispose()
        if (alphaBinding.isRunning()) alphaBinding.cancel()
    }

    fun getColorForRatio(ratio: Int): Int {
        // ratio must be in 0..255, the same scale as getAlphaColor's index; any other value
        // throws.
        if (ratio < 0 || ratio > 255) throw RuntimeException("ratio is out of range, ratio=$ratio")
        val colorPoints = getColorPoints()
        val n = colorPoints.size
        var leftPoint: GradientControlPoint? = null
        // Finds the first point whose position is at or past ratio and blends it with the point
        // before it. A ratio before the first point gets that point's color, and a ratio past the
        // last point falls through to -0x1, an Int with all bits set.
        for (i in 0..<n) {
            val point = colorPoints[i]
            if (ratio <= point.position) {
                if (leftPoint == null) {
                    return point.color
                }
                val u: Float = (ratio - leftPoint.position) / (point.position - leftPoint.position)
                return ColorPicker.blend(leftPoint.color, point.color, u)
            }
            leftPoint = point
        }
        return -0x1
    }

    fun getColorPoints(): ArrayList<GradientControlPoint> {
        landscapeContext.renderer.threadController.checkThread()
        var points = colorPoints
        if (points != null) return points

        landscapeContext.renderer.threadController.checkThread()

        val elevation = getSunElevation()
        // The base points depend only on the sun's elevation. When the mist cover has gradient
        // points, each base color is mixed with the mist color at the same position, weighted by
        // that mist sample's alpha.
        points = skyColorGradient.computePoints(elevation)
        val cachedPoints = gradientCache.getGradientPoints()
        if (cachedPoints != null) {
            for (point in points) {
                GradientUtils.pickColor(cachedPoints, point.position, colorResult)
                point.color = ColorPicker.mix(point.color, colorResult.alpha, colorResult.color)
            }
        }

        colorPoints = points
        return points
    }

    fun getBrightnessScaled(): Float {
        val elevation = getMoonElevation()
        // Uses the moon's curved elevation, not the sun's, and scales the curve's value by 64.
        val value = brightnessGradient.interpolate(elevation) as Float

        return value * 64f
    }

    fun getBrightness(): Float {
        return this.brightness
    }

    private fun computeMoonX(moonAzimuth: Double): Float {
        // checkNotNull throws IllegalStateException when the location has no info.
        val info = checkNotNull(momentModel.location.info)
        val x: Double
        // Azimuth 0..360 is spread across the width; at a latitude of 0 or below it is shifted by
        // 180 first. Example: with width 1000 and azimuth 90, X is 250 in the north and 750 in the
        // south.
        if (info.earthPosition.latitude > 0) {
            x = width * moonAzimuth / 360
        } else {
            // southern hemisphere
            x = width * ((moonAzimuth + 180) % 360) / 360
        }
        return x.toFloat()
    }

    /**
     * Fills and returns the caller's point, so no point is allocated; cachedMoonPosition takes
     * priority when set.
     */
    fun getMoonPosition(pointF2: PointF2): PointF2 {
        val cachedMoonPosition = cachedMoonPosition
        if (cachedMoonPosition != null) {
            pointF2.x = cachedMoonPosition.x
            pointF2.y = cachedMoonPosition.y
            return pointF2
        }
        val moonAzimuth = momentModel.astro.sunMoonState.moon.azimuth
        val elevation = getMoonElevation()
        pointF2.x = this.computeMoonX(moonAzimuth)
        pointF2.y = this.computeHorizonY(elevation.toDouble())
        return pointF2
    }

    fun getSunElevation(): Float {
        val momentModel = momentModel
        val sunMoonState = momentModel.astro.sunMoonState
        val sunElevationAngle = sunMoonState.sun.elevation
        return sunElevationAngle.toFloat()
    }

    fun getMoonElevation(): Float {
        val momentModel = momentModel
        val sunMoonState = momentModel.astro.sunMoonState
        val moonElevationAngle = sunMoonState.moon.elevation

        // Moon elevations are compressed into elevationRange (20) degrees so that the zenith still
        // fits on screen.
        return computeElevationCurve(moonElevationAngle, elevationRange).toFloat()
    }

    /**
     * Elevation curve compresses the elevation above 3/4 of the range,
     * so that elevation 90 corresponds to the range.
     */
    private fun computeElevationCurve(elevation: Double, range: Float): Double {
        var e = elevation
        if (e > 90) {
            Log2.warning("elevation > 90, value=$e")
            e = 90.0
        }
        val breakpoint: Float = range * 3 / 4f
        val slow: Float = range * 1 / 4f
        val bp = breakpoint.toDouble()
        if (e > bp) {
            return bp + slow * (e - bp) / (90f - breakpoint)
        }
        return e
    }

    fun computeHorizonY(elevation: Double): Float {
        // The elevation is scaled linearly so that elevationRange degrees lands at Y = height -
        // topLimit. Example: with height 800, topInset 0 and scale 1, bottomLimit is 33 and
        // topLimit is 767, so 10 degrees gives 800 - 383.5 = 416.5, and 20 degrees gives 33.
        val bottomLimit = landscapeContext.topInset / scale + 33f
        val topLimit = Math.max(132f, height - bottomLimit).toDouble()
        val elevationOffset: Double = elevation / elevationRange * topLimit

        return height - elevationOffset.toFloat()
    }

    private fun getSunXForAzimuth(azimuth: Float): Float {
        // Returns NaN when the width is NaN or the location info is missing, and logs a warning in
        // each case.
        if (width.isNaN()) {
            Log2.warning("getSunXForAzimuth(), getWidth() is undefined")
            return Float.NaN
        }

        val momentModel = momentModel
        val location = momentModel.location
        val info = location.info
        if (info == null) {
            Log2.warning("getSunXForAzimuth(), Location.info missing")
            return Float.NaN
        }
        var value = azimuth
        val earthPosition = info.earthPosition
        if (!(earthPosition.latitude > 0)) {
            value = (azimuth + 180) % 360
        }
        value /= 360f

        var w: Float = width
        if (!elevationOverride.isNaN()) w = elevationOverride
        // (width - w) / 2 centers a span of w inside width. With no override, w equals width, so
        // azimuth 180 on width 1000 gives 500 in the north.
        return (width - w) / 2 + w * value
    }

    fun getSunPosition(pointF2: PointF2): PointF2 {
        val cachedSunPosition = cachedSunPosition
        if (cachedSunPosition != null) {
            pointF2.x = cachedSunPosition.x
            pointF2.y = cachedSunPosition.y
            return pointF2
        }
        val momentModel = momentModel
        val sunMoonState = momentModel.astro.sunMoonState
        val sunAzimuth = sunMoonState.sun.azimuth
        val elevationAngle = getSunElevation()
        pointF2.x = this.getSunXForAzimuth(sunAzimuth.toFloat())
        pointF2.y = this.computeSunYForElevation(elevationAngle.toDouble())
        return pointF2
    }

    /**
     * Positions are computed in unscaled units and multiplied by scale only here.
     */
    fun getScaledSunPosition(pointF2: PointF2): PointF2 {
        getSunPosition(pointF2)
        pointF2.x *= scale
        pointF2.y *= scale
        return pointF2
    }

    fun getScaledMoonPosition(pointF2: PointF2): PointF2 {
        getMoonPosition(pointF2)
        pointF2.x *= scale
        pointF2.y *= scale
        return pointF2
    }

    private fun setSunVerticalAngleRange(angle: Float) {
        // Angles outside 1..90 are logged and ignored, so the previous range is kept.
        if (angle < 1 || angle > 90) {
            Log2.warning("ClassicSkyPart, sunVerticalAngleRange.set(), the angle is invalid, angle=$angle")
            return
        }
        this.sunVerticalAngleRange = angle
    }

    private fun computeSunYForElevation(elevationAngle: Double): Float {
        // Builds a piecewise-linear map from elevation to Y: -0.8333333 degrees maps to horizonY,
        // 0 to the bottom edge, 8 to 66 above it, and sunVerticalAngleRange to sunTopY.
        // updateSunState keeps that range at 10 or more, so the X values always increase.
        val sunTopY = Math.min(landscapeContext.topInset / scale, height - 132f)
        val horizonOffset = computeHorizonOffset(-0.8333333f)
        val horizonY = height + horizonOffset / 2f
        val angleRange = sunVerticalAngleRange
        sunVerticalGradient.xVector[0] = -0.8333333f
        sunVerticalGradient.yVector[0] = horizonY
        sunVerticalGradient.xVector[1] = 0f
        sunVerticalGradient.yVector[1] = height
        sunVerticalGradient.xVector[2] = 8f
        sunVerticalGradient.yVector[2] = height - 66f
        sunVerticalGradient.xVector[3] = angleRange
        sunVerticalGradient.yVector[3] = sunTopY
        val min = (-0.8333333f).toDouble()
        // Below the first control point the interpolator is not used. Because elevationAngle - min
        // is negative there, the result moves below horizonY in proportion to the full angle
        // range.
        if (elevationAngle < min) {
            // below the horizon the line is extended linearly
            return (horizonY - (elevationAngle - min) * (horizonY - sunTopY) / (angleRange - -0.8333333f)).toFloat()
        }
        return sunVerticalGradient.interpolate(elevationAngle.toFloat()) as Float
    }

    fun getAlphaColor(y: Float): Int {
        // A zero height would divide by zero, so white is returned. Otherwise Y is taken as a
        // share of the height, clamped to 0..1 and scaled to 0..255. Example: Y 200 on height 800
        // gives index 63.75.
        if (height == 0f) return 0xFFFFFF
        val relativeY = y / height
        var clampedY = relativeY
        if (relativeY < 0) clampedY = 0f
        if (clampedY > 1) clampedY = 1f

        val index = 255f * clampedY
        val color = GradientUtils.pickColor(getColorPoints(), index, colorResult)
        if (color == null) {
            Log2.warning("alphaColor is null")
            return 0xFFFFFF
        }
        return color.color
    }

    fun getAmbientColor(): Int {
        val elevation = getSunElevation()
        return ambientColorGradient.interpolate(elevation) as Int
    }

    private fun computeHorizonOffset(elevation: Float): Float {
        // The curve value is scaled by 66, the same pixel step that computeSunYForElevation puts
        // between 0 and 8 degrees.
        return (sunYGradient.interpolate(elevation) as Float) * 66f
    }

    fun getWarpOffset(): Float {
        return computeHorizonOffset(getSunElevation())
    }

    /**
     * Marks the colors as changed.
     */
    fun markColorsChanged() {
        getOrCreateDelta().mist = true
    }

    /**
     * Runs the pending validation immediately.
     */
    fun validateSky() {
        // Runs validateRunnable now, so a pending delta is sent on onChanged at once; with no
        // pending delta, nothing is sent.
        validator.runImmediately()
    }

    private fun updateSunState() {
        val location = landscapeContext.getLocation()
        val computer = location.sunMoonStateComputer
        val moment = momentModel.moment
        // The moment's local day is set to hour 12, keeping its minutes and seconds, and converted
        // to GMT with the moment's time zone. The sun's elevation at that time becomes the
        // vertical angle range. This also sets the time of the location's shared
        // sunMoonStateComputer.
        val localTime = moment.getLocalTime()
        val time = DateParser.getNow()
        time.setTimeInMillis(localTime)
        time.set(Calendar.HOUR_OF_DAY, 12)
        val momentInMillis: Long = time.getTimeInMillis()
        val utcTime = TimeFormat.localToGmt(momentInMillis, moment.getTimeZone())
        computer.setTimeGmt(utcTime)
        // Without location info, the previous range is kept.
        val info = location.info ?: return
        val state = computer.getSunMoonState(info.earthPosition).sunPosition
        val sunAngleRange = state.elevation.toFloat()
        setSunVerticalAngleRange(sunAngleRange)
        // A noon sun lower than 10 degrees, or a rejected angle, still leaves a range of at least
        // 10, so the sun's top position is not packed into a tiny angle.
        if (sunVerticalAngleRange < 10) {
            setSunVerticalAngleRange(10f)
        }
    }

    fun isOvercast(): Boolean {
        val momentModel = momentModel
        val sky = momentModel.weather.sky
        // Only a fully finished overcast transition (phase exactly 1) counts; any partial phase
        // returns false.
        return sky.overcastTransitionPhase == 1f
    }

    fun isNight(): Boolean {
        if (isOvercast()) return false
        val elevation = getSunElevation()
        // Returns true at elevation -6 and above, where SunBox and SunGlow show the sun (not a night
        // test: lanterns ask the context's isNight); an overcast sky always returns false.
        return elevation >= -6
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    fun getHeight(): Float {
        return this.height
    }

    fun getGradientCache(): SkyMistCover {
        return gradientCache
    }

    fun getNightColor(): Int {
        return nightColor
    }

    fun getDayColor(): Int {
        return dayColor
    }

    fun getScaleValue(): Float {
        return scale
    }

    fun isEnabledFlag(): Boolean {
        return enabled
    }

    /**
     * The sky is shown: it is enabled.
     */
    fun isSkyVisible(): Boolean = enabled

    companion object {
        /**
         * The alpha of the mist's light for its share [ratio]: the share, within 0..1.
         */
        @JvmStatic
        fun lightAlpha(ratio: Float): Float = Math.min(1f, Math.max(0f, ratio))

        /**
         * Maps the elevation to an alpha in 0..1 along an exponential curve.
         */
        fun getAlphaForElevation(elevationAngle: Float): Float {
            // Alpha rises exponentially and reaches about 1 at 1 degree: exp(3.0894) * 0.045529 ≈
            // 0.99995. At 0 degrees it is about 0.037, and at 0.5 degrees about 0.19. The result
            // is then clamped to 0..1.
            val exponent: Double = elevationAngle * 3.2894 - 0.2
            val growth: Float = Math.exp(exponent).toFloat()
            val alpha: Float = growth * 0.045529f
            return Math.min(1f, Math.max(0f, alpha))
        }
    }
}
