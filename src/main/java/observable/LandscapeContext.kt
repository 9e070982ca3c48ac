package observable

import app.landscape.stage.LandscapeStage
import app.sound.ClockController
import app.theme.SkyModel
import app.task.SoundFactory
import app.task.SoundManager
import app.task.SoundPool
import color.SunlightSample
import font.TextStyle
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.MpPixiRenderer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel
import app.town.seasonal.SeasonalDecorController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import kotlin.math.max
import kotlin.math.min

/**
 * The world a landscape lives in: the renderer and its stage, the moment model (place, time and
 * weather), the sound manager, and the light model that tints each part by its distance and
 * material. Each change of the moment model, the size or the options reaches the landscape
 * through [onChange] as one [LandscapeContextDelta].
 */
open class LandscapeContext(
    @JvmField val renderer: MpPixiRenderer,
    @JvmField val momentModel: MomentModel,
    @JvmField val soundManager: SoundManager,
) {
    /**
     * Dispatches a [DeltaEvent] whose delta is a [LandscapeContextDelta].
     */
    @JvmField
    val onChange = Signal<DeltaEvent>()

    /**
     * Fires when [isPlay] changes.
     */
    @JvmField
    val playChange = Signal<Event>()

    /**
     * Landscape factories by landscape id, filled by the registry.
     */
    @JvmField
    val factories = HashMap<String, () -> Landscape>()

    /**
     * The egg hunt; the app sets it at start, and the landscapes hide their eggs while it is
     * enabled.
     */
    var pelsaLix = PelsaLixModel(null)

    val pelsaLixModel: PelsaLixModel
        get() = pelsaLix

    /**
     * Whether the egg hunt's eggs show in this landscape while the hunt is enabled.
     */
    var isPelsaLixVisible = true

    /**
     * How many people are out in the landscape's streets; the street life updates it.
     */
    val populationCounter = PopulationCounter()

    var isPlay = false
        set(value) {
            if (field == value) return
            field = value
            // The landscape's clock runs only while it plays.
            renderer.timer.setEnabled(value)
            playChange.dispatch(null)
        }

    /**
     * True when the landscape was opened again for the same place, rather than for the first time.
     */
    var isReloaded = false

    /**
     * Set once the start-up has loaded this context's landscape successfully.
     */
    var landscapeLoaded = false

    var isDisposed = false
        private set

    /**
     * The host's display mode; 4 shows the landscape cropped to fill the screen.
     */
    var mode = 0

    /**
     * The host's name for logs ("Wallpaper").
     */
    var name = ""

    /**
     * How much detail the host asks of the landscape; the wallpaper asks 4.
     */
    var detailLevel = 0

    private var comEnabled = true

    fun isComEnabled(): Boolean = comEnabled

    /**
     * The wallpaper's "com" option; debug builds start with it off.
     */
    fun setComEnabled(value: Boolean) {
        comEnabled = value
    }

    var isParallaxEnabled = false
        set(value) {
            if (field == value) return
            field = value
            requestDelta().size = true
        }

    var topInset = 0f

    /**
     * The skin's text styles for labels drawn in the landscape; the controller sets them on attach.
     */
    lateinit var mediumFontStyle: TextStyle
    lateinit var smallFontStyle: TextStyle

    /**
     * The sky model of the landscape shown now: its sky sets it when it is made and when it comes
     * on stage.
     */
    lateinit var skyModel: SkyModel

    /**
     * Share of passers-by in medical masks, in percent (the remote config's), 0 for none.
     */
    var medMaskPercent = 0L

    fun isMedMaskEnabled(): Boolean = medMaskPercent > 0

    val medMaskChance: Float
        get() = medMaskPercent / 100f

    /**
     * Photo landscapes animate their parallax by themselves.
     */
    var isMagicParallax = false

    /**
     * What the host allows the landscape now.
     */
    val state = State()

    inner class State {
        /**
         * Set by a host that shows the landscape restricted (without its passers-by's extras).
         */
        var restricted = false

        fun isRestricted(): Boolean = restricted

        /**
         * The landscape stands still: it is not playing.
         */
        fun isIdle(): Boolean = !isPlay
    }

    /**
     * The light the landscape is in.
     */
    @get:JvmName("lightValue")
    val light = Light()

    fun getLight(): Light = light

    inner class Light {
        /** Where the sun and the moon stand. */
        fun getSunMoonState() = momentModel.astro.sunMoonState

        /** The sun and the moon that give the light. */
        val astro
            get() = momentModel.astro

        fun isDark(): Boolean = isNight

        /** The light's colour as 0xRRGGBB (see lightColor). */
        fun getColor(): Int = lightColor

        /**
         * The lamps are on: it is dark.
         */
        fun isOn(): Boolean = isNight

        /** The same as [isOn], as the ocean's vessels call it. */
        fun isActive(): Boolean = isOn()
    }

    /** The light the landscape is in, as the ocean's vessels name it. */
    val environment: Light
        get() = light

    /**
     * The landscape is live: it plays.
     */
    fun isActive(): Boolean = isPlay

    /**
     * The screen the landscape is drawn on.
     */
    val view = View()

    inner class View {
        val screenWidth: Float
            get() = stage.getWidth()
    }

    /** [soundContext] under the name the ocean's vessels use. */
    val taskContext: SoundContext
        get() = soundContext

    private var haveFun = true

    /**
     * The "have fun" option: seasonal decorations (snowmen, garlands, pumpkins) show while it is
     * on. A change reaches the parts as a season change.
     */
    fun setHaveFun(value: Boolean) {
        if (haveFun == value) return
        haveFun = value
        requestDelta().season = true
        apply()
    }

    fun isSeasonsEnabled(): Boolean = haveFun

    var bottomInset = 0f
        set(value) {
            if (field == value) return
            field = value
            requestDelta().size = true
        }

    /**
     * The HUD's room beside the landscape: the width it covers on the left and the widest its
     * panels over the landscape may be, in pixels.
     */
    private var leftInset = 0f
    private var maxWidth = 0

    fun getLeftInset(): Float = leftInset

    fun setLeftInset(value: Float) {
        leftInset = value
    }

    fun getMaxWidth(): Int = maxWidth

    fun setMaxWidth(value: Int) {
        maxWidth = value
    }

    /** The size the host gives the landscape's base unit, in pixels (the tablet HUD sets it). */
    private var scale = 0f

    fun getScale(): Float = scale

    fun setScale(value: Float) {
        scale = value
    }

    /** The landscape's clocks, as the HUD's animations take them. */
    val clock = LandscapeClock(this)

    private var delta: LandscapeContextDelta? = null

    private val soundPoolLazy = lazy { SoundFactory.createPool(soundManager) }

    /**
     * Plays the landscape's one-off sounds (taps, creatures); null once the context is released.
     */
    val soundPlayer: SoundPool?
        get() = if (isDisposed) null else soundPoolLazy.value

    val soundPool: SoundPool?
        get() = soundPlayer

    private val soundContextLazy = lazy { SoundContext(soundManager, this) }

    /**
     * The sound context that landscape-wide sound controllers share.
     */
    val soundContext: SoundContext
        get() = soundContextLazy.value

    /**
     * The change signal, for sound controllers that follow the weather.
     */
    val soundEvents: Signal<DeltaEvent>
        get() = onChange

    val model: MomentModel
        @JvmName("modelValue") get() = momentModel

    private val seasonalDecorLazy = lazy { SeasonalDecorController(this) }

    /**
     * The winter holidays, while their garlands are up.
     */
    val holidayInfo = HolidayInfo()

    inner class HolidayInfo {
        fun isHoliday(): Boolean = seasonalDecor.isGarlandsVisible()
    }

    /**
     * Whether the winter holiday decor (snowman, garlands, the new year tree) shows now.
     */
    val seasonalDecor: SeasonalDecorController by seasonalDecorLazy

    private val onMomentModelChange = EventListener<DeltaEvent> { e ->
        val md = (e as DeltaEvent).delta as MomentModelDelta
        val delta = requestDelta()
        delta.model = true
        delta.momentModelDelta = md
        if (md.all) {
            delta.all = true
        }
        if (md.astro || md.moment) {
            delta.time = true
            delta.light = true
        }
        if (md.weather) {
            delta.weather = true
            delta.wind = true
            delta.sky = true
            delta.light = true
        }
        if (md.day) {
            delta.day = true
            delta.season = true
        }
        if (md.location != null) {
            delta.location = true
            delta.light = true
        }
        apply()
    }

    init {
        momentModel.onChange.addListener(onMomentModelChange)
    }

    val stage: LandscapeStage
        get() = renderer.stage as LandscapeStage

    fun getModel(): MomentModel = momentModel

    /**
     * Whether this device may show the parallax at all; [isParallaxEnabled] is the user's choice.
     */
    val isParallaxAvailable: Boolean
        get() = YoModel.isParallaxAvailable

    /**
     * The frame clock: onTick fires every frame, delayTime is the time since the last frame (0
     * while not playing).
     */
    val ticker: ClockController
        get() = renderer.timer

    /** The same frame clock, as the play controls name it. */
    val timer: ClockController
        get() = renderer.timer

    /** The landscape's time line: its frame clock. */
    val timeline = LandscapeTimeline(this)

    val moment
        get() = momentModel.moment

    val weather
        @JvmName("weatherValue") get() = momentModel.weather

    fun getWeather() = momentModel.weather

    /**
     * The sun and the moon at the moment.
     */
    val astro
        get() = momentModel.astro

    /**
     * It is day: the sun is above the night's elevation.
     */
    fun isDaylight(): Boolean = !isNight

    val day
        get() = momentModel.day

    fun getLocation() = momentModel.location

    val location
        @JvmName("locationValue") get() = momentModel.location

    /**
     * The sun's elevation above the horizon in degrees.
     */
    val sunElevation: Float
        get() = momentModel.astro.sunMoonState.sunPosition.elevation.toFloat()

    val isNight: Boolean
        get() = sunElevation < NIGHT_ELEVATION

    /** The part of the day, as the village's creatures ask it. */
    val dayState = DayState()

    inner class DayState {
        fun isDay(): Boolean = !isNight
    }

    /**
     * Wind speed in m/s, NaN when unknown.
     */
    val windSpeed: Float
        get() = momentModel.weather.wind.speed.value

    /**
     * The direction the wind comes from, in degrees (0 north, 90 east), NaN when unknown.
     */
    val windDirection: Float
        get() = momentModel.weather.wind.direction.value

    /**
     * How far one sees, from 0 (fog) to 1 (clear air).
     */
    val visibilityK: Float
        get() {
            val clouds = momentModel.weather.sky.clouds.value
            val precipitation = momentModel.weather.sky.precipitation
            var k = when (clouds) {
                "overcast" -> 0.6f
                "mostlyCloudy" -> 0.8f
                else -> 1f
            }
            if (precipitation.isSnow || precipitation.isHail) k *= 0.7f
            else if (precipitation.isRain) k *= 0.8f
            return k
        }

    /**
     * Fog or haze in the air, from the weather's mist.
     */
    val fog = Fog()

    inner class Fog {
        val isActive: Boolean
            get() = momentModel.weather.sky.mist.type != null

        /**
         * How thick the mist is: 0.5 for fog, 0.25 for haze, 0 when clear.
         */
        val intensity: Float
            get() = when (momentModel.weather.sky.mist.type) {
                "fog" -> 0.5f
                null -> 0f
                else -> 0.25f
            }

        /**
         * How much of a thing at [distance] the mist hides, from 0 to [intensity].
         */
        fun getDensity(distance: Float): Float {
            if (distance.isNaN() || distance <= 0f) return 0f
            return intensity * distance / (distance + FOG_RANGE)
        }
    }

    /**
     * Share of daylight, from 0 at night to 1 when the sun is high enough.
     */
    val daylight: Float
        get() = daylightAt(sunElevation)

    /**
     * The light's colours by the sun's elevation.
     */
    val colorGradients = ColorGradients()

    /**
     * Colour of the light on the ground nearby as 0xRRGGBB: white at noon, darker and bluer at
     * night.
     */
    val lightColor: Int
        get() {
            val ct = FloatArray(8)
            computeColorTransform(ct, 0f)
            fun channel(v: Float) = (max(0f, min(1f, v)) * 255).toInt()
            return (channel(ct[0]) shl 16) or (channel(ct[1]) shl 8) or channel(ct[2])
        }

    /**
     * Colour of the air (haze) as 0xRRGGBB.
     */
    val airColor: Int
        get() {
            val rgb = FloatArray(3)
            fillAirRgb(rgb)
            return ((rgb[0] * 255).toInt() shl 16) or ((rgb[1] * 255).toInt() shl 8) or (rgb[2] * 255).toInt()
        }

    /**
     * Haze density at the given distance, from 0 (none) to 1 (all air colour).
     */
    fun getHazeDensity(distance: Float): Float {
        if (distance.isNaN() || distance <= 0f) return 0f
        val range = HAZE_RANGE * visibilityK
        return distance / (distance + range)
    }

    /**
     * The colour of the air and, as alpha, the haze density at [distance].
     */
    fun fillSunlightColor(distance: Float, out: SunlightSample) {
        out.color = airColor
        out.alpha = getHazeDensity(distance)
    }

    /**
     * Fills the colour transform [ct] (multipliers r, g, b, a at 0..3, offsets r, g, b, a at 4..7)
     * for a thing at [distance] made of [material]: "ground" (the default), "snow", "air_snow"
     * (falling snow), or "light" (a lamp or a lit window, which the night does not darken).
     */
    /**
     * [computeColorTransform] for a thing painted [color] (0xRRGGBB): its red, green and blue scale
     * the multipliers, so white (0xFFFFFF) leaves them as they are.
     */
    fun applyLight(ct: FloatArray, distance: Float, material: String?, color: Int) {
        computeColorTransform(ct, distance, material)
        ct[0] *= (color shr 16 and 0xFF) / 255f
        ct[1] *= (color shr 8 and 0xFF) / 255f
        ct[2] *= (color and 0xFF) / 255f
    }

    @JvmOverloads
    fun computeColorTransform(ct: FloatArray, distance: Float, material: String? = null) {
        val k = daylight
        val clouds = momentModel.weather.sky.clouds.value
        val cloudK = when (clouds) {
            "overcast" -> 0.8f
            "mostlyCloudy" -> 0.9f
            else -> 1f
        }
        // Low sun gives a warm tint, fading out as the sun rises.
        val sun = sunElevation
        val warm = if (sun > NIGHT_ELEVATION && sun < DAY_ELEVATION + 10f) 1f - Math.abs(sun - 2f) / 14f else 0f
        val warmK = max(0f, warm) * 0.25f * cloudK
        val night = when (material) {
            "snow", "air_snow" -> NIGHT_SNOW
            else -> NIGHT_GROUND
        }
        for (i in 0..2) {
            var m = night[i] + (1f - night[i]) * k
            if (material != "light") m *= 1f - (1f - cloudK) * k else m = 1f
            m += warmK * WARM[i] * k
            ct[i] = m
        }
        ct[3] = 1f
        ct[4] = 0f
        ct[5] = 0f
        ct[6] = 0f
        ct[7] = 0f
        if (material == "air_snow") return
        val haze = getHazeDensity(distance)
        if (haze == 0f) return
        val air = FloatArray(3)
        fillAirRgb(air)
        for (i in 0..2) {
            ct[i] = ct[i] * (1f - haze)
            ct[i + 4] = air[i] * haze
        }
    }

    /**
     * The colour transform of a thing at [distance]: the same as [computeColorTransform].
     */
    fun applyDistanceColorTransform(ct: FloatArray, distance: Float) {
        computeColorTransform(ct, distance)
    }

    @JvmOverloads
    fun fillColorTransform(ct: FloatArray, distance: Float, material: String? = null) {
        computeColorTransform(ct, distance, material)
    }

    private fun fillAirRgb(rgb: FloatArray) {
        val k = daylight
        for (i in 0..2) {
            rgb[i] = AIR_NIGHT[i] + (AIR_DAY[i] - AIR_NIGHT[i]) * k
        }
    }

    /**
     * The delta collected for the next dispatch; [apply] sends it.
     */
    fun requestDelta(): LandscapeContextDelta {
        return delta ?: LandscapeContextDelta().also { delta = it }
    }

    /**
     * Dispatches the collected delta, if any.
     */
    fun apply() {
        val d = delta ?: return
        delta = null
        onChange.dispatch(DeltaEvent(Event.changeType(), d))
    }

    /**
     * Asks every part to refresh all that it shows.
     */
    fun invalidateAll() {
        requestDelta().all = true
        apply()
    }

    fun release() {
        if (isDisposed) return
        isDisposed = true
        momentModel.onChange.removeListener(onMomentModelChange)
        if (soundPoolLazy.isInitialized()) soundPoolLazy.value.dispose()
        if (soundContextLazy.isInitialized()) soundContextLazy.value.dispose()
        if (seasonalDecorLazy.isInitialized()) seasonalDecor.dispose()
        doRelease()
    }

    protected open fun doRelease() {
        // to override
    }

    companion object {
        /**
         * Share of daylight at the sun's [elevation] in degrees, from 0 at night to 1 by day.
         */
        @JvmStatic
        fun daylightAt(elevation: Float): Float {
            val k = (elevation - NIGHT_ELEVATION) / (DAY_ELEVATION - NIGHT_ELEVATION)
            return max(0f, min(1f, k))
        }

        /**
         * Fills [ct] as [context]'s light shows a thing of [material] at [distance].
         */
        @JvmStatic
        @JvmOverloads
        fun applyTint(context: LandscapeContext, ct: FloatArray, distance: Float, material: String? = null) {
            context.computeColorTransform(ct, distance, material)
        }

        @JvmStatic
        @JvmOverloads
        fun applyTransform(context: LandscapeContext, ct: FloatArray, distance: Float, material: String? = null) {
            applyTint(context, ct, distance, material)
        }

        @JvmStatic
        fun applyDistanceColor(context: LandscapeContext, ct: FloatArray, distance: Float) {
            applyTint(context, ct, distance)
        }

        /**
         * Below this sun elevation (degrees) it is night; above [DAY_ELEVATION] it is full day.
         */
        const val NIGHT_ELEVATION = -6f
        const val DAY_ELEVATION = 10f

        /**
         * Distance at which the haze takes half of the colour in clear air.
         */
        const val HAZE_RANGE = 3000f

        /**
         * Distance at which the mist hides half of its [Fog.intensity].
         */
        const val FOG_RANGE = 1000f

        private val NIGHT_GROUND = floatArrayOf(0.22f, 0.26f, 0.4f)
        private val NIGHT_SNOW = floatArrayOf(0.4f, 0.45f, 0.6f)
        private val WARM = floatArrayOf(0.1f, -0.05f, -0.2f)
        private val AIR_DAY = floatArrayOf(0.72f, 0.82f, 0.94f)
        private val AIR_NIGHT = floatArrayOf(0.04f, 0.06f, 0.12f)
    }
}
