/*
 * Draws a water surface inside a ReflectionContainer. It has a colour sheet tinted by weather, fog
 * and haze, a top sheet hidden unless the temperature is at least 2, and a bottom sheet holding
 * the sun or moon glint. Attaching builds the container, lets subclasses add sheets through
 * initWater and createSheets, runs update and listens for sky size changes; detaching reverses
 * these steps. update runs, in a fixed order: the sea level, the glint position, the light (top
 * sheet, tint, reflection colour) and then the sheet hooks. rangeStart and rangeEnd give the near
 * and far distance that drive the haze and light colour.
 */
package yo.lib.mp.gl.landscape.parts

import color.ColorPicker
import color.ColorRamp
import color.ColorTransformUtil
import observable.LandscapeContextDelta
import app.common.FloatRange
import app.reflection.DefaultColorRampC
import app.reflection.ReflectionType
import app.reflection.WaterType
import app.reflection.ReflectionContainer
import app.reflection.WaveSheet
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PointF2
import app.theme.SkyModelDelta
import app.util.FloatMath
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Subclasses build their wave sheets in createSheets/buildSheets (or override initWater); doAttach
 * reaches initWater and update, and update the sheet hooks (updateSheet and the others).
 */
open class WaterPart constructor(name: String, type: String?) : LandscapePart(name, type) {
    /**
     * Recreated on every attach and disposed on every detach.
     */
    lateinit var water: ReflectionContainer
        protected set
    private var rangeStart = 0f
    private var rangeEnd = 0f
    protected var enabled = true
    /**
     * A NaN value means updateWaterColor lights the reflection at the middle of the range.
     */
    protected var prevValue = Float.NaN
    protected var palette: ColorRamp = DefaultColorRampC.instance
    /**
     * Scratch point for the sun or moon position, reused across coordinate conversions.
     */
    private val point = PointF2()


    protected open fun updateSeaLevel() {
        // the water stays at its level
    }

    protected open fun initWater() {
        createSheets()
    }


    protected open fun placeMoonWaves(sheet: WaveSheet) {
        // the glint stays where updateMoon put it
    }

    /**
     * Puts the glint under the sun while it is above the horizon, otherwise under the moon.
     */
    private fun updateMoon() {
        val sheet = this.water.getBottomSheet() ?: return
        val view = this.view
        val viewLayout = view.sky
        if (this.context.sunElevation > 0) {
            viewLayout.getScaledSunPosition(this.point)
        } else {
            viewLayout.getScaledMoonPosition(this.point)
        }
        val stage = this.stage
        stage.localToGlobal(point, point)
        // Half the sky's warp offset, converted to global units, is the sample size for the
        // horizon test.
        val diameter = stage.distanceLocalToGlobal(viewLayout.getWarpOffset() / 2)
        val horizon = view.sampleHorizon(point.x, point.y, diameter)
        // A sample of 0 means the body is behind the horizon, so the glint is hidden.
        if (horizon == 0f) {
            sheet.setVisible(false)
            return
        }
        // Converted into the water container's space before x is taken for the sheet.
        this.water.globalToLocal(point, point)
        val x = this.point.x

        // for cold: hide

        var useOpacity = !(this.context.weather.temperature.value <= -2)
        val clouds = this.context.weather.sky.clouds.value
        useOpacity =
            useOpacity && !(clouds == "mostlyCloudy" || clouds == "overcast")

        sheet.setVisible(useOpacity)
        if (!useOpacity) return

        sheet.setX(x)
        this.placeMoonWaves(sheet)
        // The glint is coloured white before the sheet refreshes its colour.
        ColorTransformUtil.setColor(sheet.getColorSource(), 0xFFFFFF)
        sheet.updateColor()
    }

    private fun updateWaterColor(mid: Float, min: Float, value: Float) {
        var mid = mid
        // A distance set through setFarDistance overrides the midpoint.
        if (!java.lang.Float.isNaN(prevValue)) {
            mid = prevValue
        }
        var lighten: Float
        // Below -2 degrees the frozen branch lightens by mapping the temperature from -10..-2;
        // otherwise |value| over 4..10 is mapped onto a lightening of 1 down to 0.
        if (min < -2 && !java.lang.Float.isNaN(min)) {
            // frozen
            lighten = 0.2f
            lighten = FloatMath.mapRange(min, -10f, -2f, 0.2f, lighten)
        } else {
            lighten = 0f
            lighten = FloatMath.mapRange(abs(value), 4f, 10f, 1f, lighten)
        }
        val st = this.stage
        val ct = st.v
        this.context.computeColorTransform(ct, mid)
        ColorTransformUtil.lighten(ct, lighten)
        DisplayUtils.applyColorTransform(this.water.getReflectionLayer(), ct)
    }

    private fun updateWaterTint(temperature: Float, value: Float) {
        var darken: Float
        // Frozen water is whitened more as it gets colder: clamping to -10..-2 and computing 1 -
        // (clamp + 10) / 8 gives 1 at -10, 0.5 at -6 and 0 at -2.
        if (temperature < -2f && !java.lang.Float.isNaN(temperature)) {
            // frozen
            var clamp = max(-10f, temperature)
            clamp = min(-2f, clamp)
            darken = 1 - (clamp - -10) / 8
        } else {
            darken = 0f
        }

        // The palette colour is read at the absolute value and then multiplied by the scene's
        // light colour.
        val ncolor = this.palette.get(abs(value)) as Int
        var tint: Int = ColorPicker.multiply(
            if (darken != 0f) ColorPicker.mix(ncolor, darken, 0xFFFFFF) else ncolor,
            this.context.lightColor
        )
        var base: Int = this.context.airColor
        // Fog whitens both the water tint and the air colour it fades into, in proportion to its
        // intensity.
        if (this.context.fog.isActive) {
            val percent = this.context.fog.intensity
            tint = ColorPicker.mix(tint, percent, 0xFFFFFF)
            base = ColorPicker.mix(base, percent, 0xFFFFFF)
        }
        // The near edge uses the haze at rangeStart and the far edge the haze at rangeEnd;
        // vertices 0 and 1 take the far colour, and 2 and 3 the near one.
        val c1: Int = ColorPicker.mix(tint, this.context.getHazeDensity(rangeStart), base)
        val c2: Int = ColorPicker.mix(tint, this.context.getHazeDensity(rangeEnd), base)
        val sheet = this.water.getColorSheet()
        sheet.setVertexColor(0, c2)
        sheet.setVertexColor(1, c2)
        sheet.setVertexColor(2, c1)
        sheet.setVertexColor(3, c1)
    }

    private fun updateIce(value: Float, min: Float) {
        val sheet = this.water.getTopSheet() ?: return
        // Under overcast skies the sheet takes the ground colour, otherwise the snow colour.
        val type = if (this.context.weather.sky.clouds.value == "overcast") "ground" else "snow"
        this.context.computeColorTransform(sheet.getColorSource(), value, type)
        var visible = true
        if (!java.lang.Float.isNaN(min)) {
            // Below 2 degrees the sheet is hidden; a NaN temperature keeps it shown.
            if (min < 2) {
                visible = false
            }
        }
        sheet.setVisible(visible)
        if (!visible) return
        sheet.updateColor()
    }


    private fun update() {
        // The sea level runs first so the glint and colours are computed for the current water
        // position.
        this.updateSeaLevel()
        this.updateMoon()
        this.updateLight()
        this.updateSheets()
    }

    private fun updateLight() {
        val minTemp = this.context.weather.temperature.value.toFloat()
        // An unknown wind (NaN) counts as a calm, as the palette can't be read at NaN.
        val isRainSnow = this.context.windSpeed.let { if (it.isNaN()) 0f else it }
        val mid = this.midpoint()

        this.updateIce(mid, minTemp)

        this.updateWaterTint(minTemp, isRainSnow)

        this.updateWaterColor(mid, minTemp, isRainSnow)
    }

    override fun doDispose() {
    }

    override fun doAttach() {
        // A new container is built on each attach; sheets are created before it is added and
        // before update colours them.
        this.water = ReflectionContainer()
        this.water.name = "water_mc"
        this.initWater()
        this.container.addChild(this.water)

        this.update()
        this.water.setPlay(this.isPlay)
        // Only the sky listener is added here; context changes arrive through
        // doLandscapeContextChange.
        this.view.sky.onChanged.add(skyListener)
    }

    override fun doDetach() {
        this.container.removeChild(this.water)
        this.water.dispose()
        this.view.sky.onChanged.remove(skyListener)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.weather || delta.light) {
            this.update()
        }
    }

    override fun doPlay(value: Boolean) {
        this.water.setPlay(value)
    }

    override fun doStart() {
    }

    /**
     * Returns true only for the event it handles, toggling the water's visibility each time.
     */
    override fun doSpecialEvent(name: String): Boolean {
        if (name == "waterSwitchVisible") {
            this.water.setVisible(!this.water.isVisible)
            return true
        }
        return false
    }

    protected fun isFrozen(): Boolean {
        val value = this.context.weather.temperature.value
        // An unknown temperature counts as not frozen.
        return !java.lang.Float.isNaN(value) && value < -2
    }

    fun setRange(start: Float, end: Float) {
        this.rangeStart = start
        this.rangeEnd = end
    }

    private val skyListener: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            // Throws if the event is not a DeltaEvent carrying a SkyModelDelta; only full or size
            // changes trigger an update.
            val delta = (e as DeltaEvent).delta as SkyModelDelta
            val updateAll = delta.all
            if (!updateAll && !delta.size) {
                return
            }
            update()
        }
    }


    private fun midpoint(): Float {
        // Example: a range of 100..300 gives 200.
        return this.rangeStart + (this.rangeEnd - this.rangeStart) / 2
    }

    /**
     * The copy takes the master's amplitude, period, phase, shift, margin, offset and height, so
     * its waves are configured like the master's; it is not added to any container here.
     */
    fun copyMoonWaves(master: WaveSheet): WaveSheet {
        val texture = stage.landscapeTextures.waveTextureTask.getRequiredTexture()
        val sheet = WaveSheet(texture)
        sheet.name = "moonWaves_mc"
        sheet.setAmplitudeScale(master.getAmplitudeScale())
        sheet.periodMs = master.periodMs
        sheet.phase = master.phase
        sheet.waveShiftXDiameter = master.waveShiftXDiameter
        sheet.amplitude = master.amplitude
        sheet.margin = master.margin
        sheet.setBaseOffset(master.getBaseOffset())
        sheet.sheetHeight = master.sheetHeight
        return sheet
    }

    // The wave sheets of ponds, rivers and the sea: the wave sheet is the water's top sheet, the
    // reflection (the glint that updateMoon moves under the sun or moon) its bottom sheet.

    /** Builds the sheets when the water is made (initWater); by default [buildSheets]. */
    protected open fun createSheets() = buildSheets()

    protected open fun buildSheets() {}

    fun getSheets(): ReflectionContainer = water

    fun getWaves(): ReflectionContainer = water

    fun getWaveContainer(): ReflectionContainer = water

    /** Sets a sheet's waves from the weather; called for each sheet on every update. */
    protected open fun updateSheet(sheet: WaveSheet) {}

    protected open fun configureSheet(sheet: WaveSheet) {}

    /** Called on every update after the per-sheet hooks, for settings of one sheet. */
    protected open fun updateSheet() {}

    protected open fun updateSheetParams() {}

    protected open fun updateWaves() {}

    protected open fun updateMoonSheet() {}

    /**
     * Each present sheet, top then bottom, gets both per-sheet hooks; missing sheets are skipped,
     * and the four single hooks then run in this order.
     */
    private fun updateSheets() {
        val sheets = listOfNotNull(water.getTopSheet(), water.getBottomSheet())
        for (sheet in sheets) {
            updateSheet(sheet)
            configureSheet(sheet)
        }
        updateSheet()
        updateSheetParams()
        updateWaves()
        updateMoonSheet()
    }

    var waterType = WaterType.SEA
        private set

    var reflectionType = ReflectionType.WATER
        private set

    fun setWaterType(value: WaterType) {
        waterType = value
    }

    @JvmName("assignReflectionType")
    fun setReflectionType(value: ReflectionType) {
        reflectionType = value
    }

    fun setReflectionMode(value: ReflectionType) = setReflectionType(value)

    /** Whether the water shows the sun's or moon's glint (a reflection sheet). */
    val hasReflection: Boolean
        get() = reflectionType != ReflectionType.NONE

    val reflectionEnabled: Boolean
        get() = hasReflection

    val hasMoon: Boolean
        get() = hasReflection

    /**
     * False when there is no bottom sheet.
     */
    val isReflectionVisible: Boolean
        get() = water.getBottomSheet()?.isVisible == true

    fun createReflectionSheet(master: WaveSheet): WaveSheet = copyMoonWaves(master)

    fun createMoonSheet(master: WaveSheet): WaveSheet = copyMoonWaves(master)

    fun addReflection(master: WaveSheet): WaveSheet = copyMoonWaves(master)

    /** The near and far distance of the water (see [setRange]). */
    var distanceRange: FloatRange
        get() = FloatRange(rangeStart, rangeEnd)
        set(value) = setRange(value.start, value.end)

    fun setDistances(start: Float, end: Float) = setRange(start, end)

    fun setFrameSize(start: Float, end: Float) = setRange(start, end)

    /** The depth whose light colours the reflection, instead of the middle of the range. */
    fun setFarDistance(distance: Float) {
        prevValue = distance
    }

    fun setReflectionDistance(distance: Float) = setFarDistance(distance)

    companion object
}
