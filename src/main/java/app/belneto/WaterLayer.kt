package app.belneto

import app.common.App
import app.common.DebugFlags
import app.gl.FrameBuffer
import app.gl.GlFunctions
import app.gl.ScreenQuad
import app.gl.ShaderProgram
import app.gl.WindOffset
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.GlRenderable
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RenderTextureDrawer
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.sound.SoundController

/**
 * The GL water surface: a plane seen from a camera above it, drawn over the lower part of the
 * landscape view. Its waves come from [GeometricWaves] (moved by the wind), touches and passing
 * actors stir it through [touchRipples], and it shows the sky's reflection, foam, sand and ice as
 * its flags say. The ocean landscape draws it under its life; photo landscapes draw it over the
 * photo's water mask.
 */
class WaterLayer(landscapeView: LandscapeView) : GlRenderable() {
    val landscapeView: LandscapeView = landscapeView
        @JvmName("landscapeViewValue") get

    enum class WaterState {
        LIQUID, ICE
    }

    /**
     * Where the water meets the sky, in view pixels, and how far below it the reflection starts.
     */
    class WaterInfo {
        var horizonLevel = 0f
        var reflectionShift = 0f
    }

    val waterInfo = WaterInfo()

    /**
     * x, y, width/height and height of the water area, as the shaders read it.
     */
    val viewport = FloatArray(4)

    /**
     * [0]: the camera's focal length in view heights.
     */
    val params2 = floatArrayOf(FOCAL, 0f, 0f, 0f)

    /**
     * [0]: the camera's height above the water; [1]: wave height scale; [2]: foam (wake) share;
     * [3]: animation time in seconds.
     */
    val params3 = floatArrayOf(CAMERA_HEIGHT, 0f, 0f, 0f)

    /**
     * The camera's pitch as a 3x3 column-major matrix: it looks down at the water by [PITCH_DEG].
     */
    val rotationMatrix = FloatArray(9)

    val touchRipples = InteractiveRipple()
        @JvmName("touchRipplesValue") get
    private val geoWaves = GeometricWaves()
    private val windOffset = WindOffset()
    private val screenQuad = ScreenQuad()
    private var fbo: FrameBuffer? = null
    private var macrosDirty = true

    var state = WaterState.LIQUID
        private set

    var reflection: LandscapeReflection? = null

    /**
     * The ocean's sound, disposed with the layer.
     */
    var listener: SoundController? = null

    var interactiveEnabled = false
        set(value) {
            if (field == value) return
            field = value
            macrosDirty = true
        }

    /**
     * When not 0, the water's clock in ms instead of the app's, so that a script can step the
     * waves by hand.
     */
    var timeOverride = 0L

    private var photoTexture: MpTexture? = null
    private var maskTexture: MpTexture? = null
    private var reflectionSprite: DisplayObject? = null
    private var widthPx = 0
    private var heightPx = 0
    private var lastTimeMs = 0L
    private var wavesLoaded = false
    private var ripplesReady = false

    private val flags = LinkedHashMap<String, Boolean>()

    init {
        val a = PITCH_DEG * 0.017453292f
        val c = cos(a)
        val s = sin(a)
        // rotation about the x axis
        rotationMatrix[0] = 1f
        rotationMatrix[4] = c
        rotationMatrix[5] = s
        rotationMatrix[7] = -s
        rotationMatrix[8] = c
        setFlag(BEACH, true)
        setFlag(REFLECTION, true)
    }

    private fun setFlag(name: String, value: Boolean) {
        if (flags[name] == value) return
        flags[name] = value
        macrosDirty = true
    }

    private fun flag(name: String) = flags[name] == true

    fun isInitialized(): Boolean = isGlInitialized()

    fun getTouchRipples(): InteractiveRipple = touchRipples

    fun getLandscapeView(): LandscapeView = landscapeView

    fun setSize(width: Int, height: Int) {
        widthPx = width
        heightPx = height
        val horizon = landscapeView.horizonY.toFloat()
        waterInfo.horizonLevel = horizon
        viewport[0] = 0f
        viewport[1] = horizon
        viewport[2] = if (height > 0) width.toFloat() / height else 1f
        viewport[3] = height - horizon
    }

    fun setPhotoTexture(texture: MpTexture?) {
        photoTexture = texture
        setFlag(PHOTO, texture != null)
    }

    fun setMaskTexture(texture: MpTexture?) {
        maskTexture = texture
    }

    /** The photo view hands its textures with their frames; the water samples the whole texture. */
    fun setPhotoTexture(texture: RenderTextureDrawer?) {
        setPhotoTexture(texture?.texture)
    }

    fun setMaskTexture(texture: RenderTextureDrawer?) {
        setMaskTexture(texture?.texture)
    }

    /**
     * The sprite that draws what the water reflects (the photo's reflection sprite).
     */
    fun setReflectionSprite(sprite: DisplayObject?) {
        reflectionSprite = sprite
    }

    fun setIceVisible(value: Boolean) = setFlag(ICE_VISIBLE, value)

    fun setRefractionEnabled(value: Boolean) = setFlag("REFRACTION", value)

    fun setMaskVisible(value: Boolean) = setFlag("SHOW_MASK", value)

    fun setDepthVisible(value: Boolean) = setFlag("SHOW_DEPTH", value)

    fun setReflectionEnabled(value: Boolean) = setFlag(REFLECTION, value)

    fun setDistortionEnabled(value: Boolean) = setFlag("DISTORTION", value)

    fun setDebugMode(value: Boolean) = setFlag("DEBUG", value)

    fun setHighQuality(value: Boolean) = setFlag("HIGH_QUALITY", value)

    fun setWireframe(value: Boolean) = setFlag("WIREFRAME", value)

    fun setSssEnabled(value: Boolean) = setFlag("SSS", value)

    fun setBeachEnabled(value: Boolean) = setFlag(BEACH, value)

    fun setDeepWater(value: Boolean) = setFlag("DEEP_WATER", value)

    fun setLocalFoam(value: Boolean) = setFlag("LOCAL_FOAM", value)

    fun setGlobalFoam(value: Boolean) = setFlag("GLOBAL_FOAM", value)

    fun setShadowFoam(value: Boolean) = setFlag("SHADOW_FOAM", value)

    fun setIceEnabled(value: Boolean) = setFlag(ICE, value)

    fun isIceEnabled(): Boolean = flag(ICE)

    /**
     * Starts loading the wave frames; [GeometricWaves] shows flat water until all have come.
     */
    fun loadWaves(renderer: MpPixiRenderer) {
        if (wavesLoaded) return
        wavesLoaded = true
        geoWaves.loadTextures(renderer, WAVES_PATH)
    }

    private fun updateState() {
        // Ice shows in winter only, when the landscape or the options allow it.
        val winter = landscapeView.context.day.seasonId == "winter"
        state = if (winter && (flag(ICE) || flag(ICE_VISIBLE))) WaterState.ICE else WaterState.LIQUID
    }

    private fun macros(): Set<String> {
        val set = LinkedHashSet<String>()
        for ((name, on) in flags) if (on) set.add(name)
        if (interactiveEnabled) set.add("INTERACTIVE")
        if (state == WaterState.ICE) set.add("FROZEN")
        return set
    }

    override fun doInit() {
        val fbo = FrameBuffer(renderer, 256, 256)
        this.fbo = fbo
        geoWaves.init(renderer, fbo)
        loadWaves(renderer)
        macrosDirty = true
    }

    override fun doRender(matrix: FloatArray) {
        if (widthPx <= 0 || heightPx <= 0) return
        val fbo = fbo ?: return
        val now = if (timeOverride != 0L) timeOverride else (App.timeMs() / DebugFlags.timeScale).toLong()
        val dtMs = if (lastTimeMs == 0L) 0L else min(now - lastTimeMs, 100L)
        lastTimeMs = now
        val dt = dtMs * 0.001f
        val animTime = (now % 3_600_000L) * 0.001f

        updateState()
        updateWind(dt)
        params3[3] = animTime

        val oldState = state
        if (macrosDirty || shader == null) {
            macrosDirty = false
            geoWaves.loadShader(macros())
            shader?.let { renderer.shaderManager.release(it, true) }
            shader = renderer.shaderManager.acquire(renderer, "shaders/water/water.glsl", macros())
        }
        // 16 wave frames a second
        geoWaves.render(params3, animTime / 8f, windOffset)
        if (interactiveEnabled && !ripplesReady) {
            ripplesReady = true
            touchRipples.initialize(renderer, fbo, 256, false, InteractiveRipple.RippleType.TOUCH)
        }
        if (interactiveEnabled) {
            touchRipples.update(dt, now.toFloat(), true)
        }

        val shader = requireShader()
        shader.bind()
        shader.setMatrix3("uMVMatrix", matrix, 1)
        shader.setVec4Array("viewport", viewport, 1)
        shader.setVec4Array("params2", params2, 1)
        shader.setVec4Array("params3", params3, 1)
        shader.setVec4Array("offset", windOffset.values, 1)
        shader.setMatrix3("rotation", rotationMatrix, 1)
        shader.setVec4Array("lightColor", colorOf(landscapeView.context.lightColor), 1)
        shader.setVec4Array("airColor", colorOf(landscapeView.context.airColor), 1)
        shader.setInt("frozen", if (oldState == WaterState.ICE) 1 else 0)

        val glf = GlFunctions
        glf.activeTexture(glf.texture0())
        geoWaves.getCurrentData().addRenderCount(0)
        if (interactiveEnabled) {
            glf.activeTexture(glf.texture0() + 1)
            touchRipples.getNormalsTexture().addRenderCount(0)
        }
        photoTexture?.let {
            glf.activeTexture(glf.texture0() + 2)
            it.addRenderCount(0)
        }
        maskTexture?.let {
            glf.activeTexture(glf.texture0() + 3)
            it.addRenderCount(0)
        }
        glf.activeTexture(glf.texture0())
        glf.blendFunc(glf.srcAlpha(), glf.oneMinusSrcAlpha())
        // The water covers the view from the horizon down.
        val top = viewport[1]
        screenQuad.drawRect(Rect2(0f, top, widthPx.toFloat(), heightPx - top), Rect2(0f, 0f, 1f, 1f))
    }

    /**
     * The wind carries the wave pattern along its direction and raises the waves.
     */
    private fun updateWind(dt: Float) {
        val context = landscapeView.context
        var speed = context.windSpeed
        if (speed.isNaN() || speed.isInfinite()) speed = 0f
        params3[1] = windScale(speed)
        params3[2] = computeWake(speed)
        var direction = context.windDirection
        if (direction.isNaN()) direction = 0f
        val a = direction * 0.017453292f
        val v = WAVE_DRIFT * (0.2f + toMs(speed))
        windOffset.advance(sin(a) * v, cos(a) * v, dt)
    }

    private fun colorOf(color: Int): FloatArray {
        return floatArrayOf(
            (color shr 16 and 0xff) / 255f,
            (color shr 8 and 0xff) / 255f,
            (color and 0xff) / 255f,
            1f
        )
    }

    override fun doDispose() {
        listener?.dispose()
        listener = null
        if (isGlInitialized()) {
            geoWaves.release(true)
            if (ripplesReady) {
                touchRipples.clearAll()
            }
            fbo?.release()
            fbo = null
        } else {
            geoWaves.release(false)
        }
        reflection = null
        reflectionSprite = null
        photoTexture = null
        maskTexture = null
        super.doDispose()
    }

    companion object {
        private const val FOCAL = 1.5f
        private const val CAMERA_HEIGHT = 1f
        private const val PITCH_DEG = 10f
        private const val WAVE_DRIFT = 0.02f

        /**
         * The wind at which the sea is at its roughest, in m/s.
         */
        private const val STORM_WIND = 15f
        private const val WAVES_PATH = "landscape/share/water/waves"

        private const val BEACH = "BEACH"
        private const val REFLECTION = "REFLECTION"
        private const val ICE = "ICE"
        private const val ICE_VISIBLE = "ICE_VISIBLE"
        private const val PHOTO = "PHOTO"

        /**
         * The sea state for a wind speed in m/s: 0 calm, 1 from [STORM_WIND] up.
         */
        fun toMs(windSpeed: Float): Float = min(abs(windSpeed) / STORM_WIND, 1f)

        /**
         * How high the waves stand for a wind speed in m/s: 0.2 on calm water, 2 in a storm.
         */
        fun windScale(windSpeed: Float): Float = .2f + 1.8f * toMs(windSpeed)

        /**
         * The share of foam (whitecaps, wakes) for a wind speed in m/s: none below about 3 m/s,
         * 1 in a storm.
         */
        fun computeWake(windSpeed: Float): Float {
            val t = ((toMs(windSpeed) - .2f) / .8f).coerceIn(0f, 1f)
            return t * t * (3f - 2f * t)
        }
    }
}
