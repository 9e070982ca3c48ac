/*
 * Renders a wave data texture each frame by blending two of 64 preloaded animation frames in a
 * shader drawn into a framebuffer. Callers run init first, then loadShader and loadTextures, then
 * render once per frame; release undoes all of this. A counter of unfinished frame loads controls
 * two things: whether render binds frame textures, and which texture getCurrentData returns. Until
 * every frame has loaded, consumers get a 1x1 fallback texture.
 */
package app.belneto

import app.common.DebugFlags
import app.gl.FrameBuffer
import app.gl.GlFunctions
import app.gl.ScreenQuad
import app.gl.ShaderProgram
import app.gl.WindOffset
import kotlin.math.floor
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2

/**
 * Geometric waves: renders animated wave data into a texture from preloaded animation frames.
 */
internal class GeometricWaves {

    private lateinit var belneToShader: ShaderProgram
    private lateinit var belneToData: MpTexture
    private lateinit var emptyData: MpTexture
    private lateinit var renderer: MpPixiRenderer
    private lateinit var fbo: FrameBuffer
    /**
     * One load task per animation frame, indexed by frame number; loadTextures fills it and
     * release empties it.
     */
    private var textureTasks = arrayOfNulls<MpBitmapTextureLoadTask>(FRAME_COUNT)
    // Number of animation frames still loading; 0 once all are ready
    private var frameIndex = FRAME_COUNT
    /**
     * True once the shader program exists, so later loadShader calls only swap macros; release
     * clears it so the program is loaded again.
     */
    private var initialized = false
    private var taskQueue =ScreenQuad()


    /**
     * linked says whether the GL objects can still be deleted. In both cases the frame tasks are
     * disposed and the load counter is reset, so isFirstFrame stays false until frames load again.
     */
    fun release(linked: Boolean) {
        if (linked) {
            taskQueue.flush()
            renderer.shaderManager.useProgram(belneToShader)
            belneToData.deleteGlTexture()
            emptyData.deleteGlTexture()
        }
        textureTasks.forEachIndexed { index, task ->
            task?.dispose()
            textureTasks[index] = null
        }
        frameIndex = FRAME_COUNT
        initialized = false
    }


    /**
     * Must run before loadShader, which reads renderer, and before render, which uses fbo.
     */
    fun init(renderer: MpPixiRenderer, fbo: FrameBuffer) {
        this.renderer = renderer
        this.fbo = fbo
        belneToData = MpTexture("geo wave data", renderer.textureManager, 256, 256, 4, 42, 0)
        val emptyByteArray = byteArrayOf(127, 127, 255.toByte(), 255.toByte())
        emptyData = MpTexture(renderer.textureManager, 1, 1, 4, emptyByteArray, 1)
    }

    fun loadTextures(renderer: MpPixiRenderer, path: String) {
        frameIndex = FRAME_COUNT
        (0 until FRAME_COUNT).forEach { frameToLoad ->
            var task = renderer.textureManager.loadTexture(path + "/anim" + frameToLoad + ".png", 34)
            // Only a load that finishes without cancellation or error lowers the counter, so the
            // data texture is used only after all 64 frames succeed.
            task.setOnFinishCallbackFun {
                if (task.isCancelled || task.error != null) return@setOnFinishCallbackFun
                frameIndex--
            }
            textureTasks[frameToLoad] = task
        }
    }

    fun loadShader(macros: Set<String>) {
        if (initialized) {
            belneToShader.setMacros(macros)
        } else {
            belneToShader = renderer.shaderManager.loadProgram(renderer, "shaders/water/geo_waves.glsl", macros)
            initialized = true
        }
    }

    fun render(params3: FloatArray, animTime: Float, windOffset: WindOffset) {
        // Example: animTime 0.3 gives 38.4, so frames 38 and 39 blend with weight 0.4. animTime
        // 0.5 gives 64, which wraps to frames 0 and 1 with weight 0.
        val animFrameTime = animTime * 128f
        val animFrameIndex = floor(animFrameTime).toInt() % FRAME_COUNT
        val animFrameIndexNext = (animFrameIndex + 1) % FRAME_COUNT
        val animFrameInterpolate = animFrameTime - floor(animFrameTime)

        belneToShader.bind()
        belneToShader.setFloat("geo_frame_time", animFrameInterpolate)
        belneToShader.setVec4Array("params3", params3, 1)
        belneToShader.setVec4Array("offset", windOffset.values, 1)
        // Frame textures are touched only once every load has finished, so both tasks hold
        // textures here.
        if (isFirstFrame) {
            val texture0 = checkNotNull(textureTasks[animFrameIndex]?.texture)
            val texture1 = checkNotNull(textureTasks[animFrameIndexNext]?.texture)
            texture0.addRenderCount(0)
            texture1.addRenderCount(1)
        }

        // The framebuffer is sized to the data texture and renders into it as attachment 0.
        fbo.resize(belneToData.width, belneToData.height)
        fbo.bindWithoutAttachments()
        fbo.attachTexture(0, belneToData, true)
        if (DebugFlags.enabled) fbo.checkStatus("GeometricWaves.update() liquid")
        GlFunctions.applyState(GlFunctions.state)
        // Covers clip space from -1 to 1 with texture coordinates 0 to 1, so each texel of the
        // data texture gets one shader result; GL state goes back to its defaults right after.
        taskQueue.fillVertices(Rect2(-1f, -1f, 2f, 2f), Rect2(0f, 0f, 1f, 1f))
        GlFunctions.applyState(GlFunctions.defaultState)
        fbo.unbind()

        belneToData.markFiltersDirty()
    }

    /**
     * Returns the wave texture only once all frames have loaded, and the 1x1 texture built in init
     * until then.
     */
    fun getCurrentData() = if (isFirstFrame) belneToData else emptyData
    val isFirstFrame: Boolean
        get() {
            return frameIndex == 0
        }

    companion object {
        private const val FRAME_COUNT = 64
    }
}
