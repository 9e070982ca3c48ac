/*
 * Connects a GLSurfaceView's renderer callbacks to the MpPixiRenderer. onSurfaceCreated marks it
 * initialized, makes a batch renderer and records the GL context. Only the first time it runs does
 * it also build the event queue and stage. The next onSurfaceChanged invalidates textures,
 * dispatches "dropped", rebuilds the batch and dispatches "created" before sizing the viewport,
 * while later size changes only resize. onDrawFrame hands each frame to renderFrame, and dispose
 * tears down the stage, batch, textures and queue.
 */
package app.renderer

import android.opengl.GLSurfaceView
import app.common.App
import app.common.Log2
import app.diagnostics.CrashReporter
import app.gl.GlFunctions
import talbera.render.GlEventQueue
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import rs.lib.android.RsAndroidNative
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.BatchRenderer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.Stage

open class GlRenderer(name: String, private val glSurfaceView: GLSurfaceView, private val stageBuilder: Stage.StageFactory) : MpPixiRenderer(name), GLSurfaceView.Renderer {
    var gl: GL10? = null
    /**
     * This is set true on each onSurfaceCreated, so only the first onSurfaceChanged after a new
     * context takes the reset path.
     */
    private var firstSurface: Boolean = true

    // Drops the resources of the previous GL context and starts a fresh batch renderer
    private fun initStage() {
        shaderManager.clear()
        renderBatch.markDisposed()
        renderBatch = BatchRenderer(this, RsAndroidNative.INSTANCE)
    }

    override fun dispose() {
        super.dispose()
        if (isInitialized()) {
            stage.dispose()
            // This throws if the batch was already marked disposed, so the batch is never disposed
            // twice through this path.
            if (renderBatch.isDisposed) throw IllegalStateException("Check failed.".toString())
            renderBatch.markDisposed()
        }
        textureManager.reset()
        // The event queue exists only once onSurfaceCreated has set the renderer ready.
        if (isReady()) threadController.dispose()
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        if (firstSurface) {
            firstSurface = false
            // Listeners get "dropped" before the batch is rebuilt and "created" only after, so
            // they can release old resources and then make new ones.
            invalidateTextures()
            onDropped.dispatch(Event("dropped"))
            initStage()
            setViewportSize(width, height)
            onCreated.dispatch(Event("created"))
        }
        else setViewportSize(width, height)

    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        Log2.log("AndroidPixiRenderer.onSurfaceCreated()")
        setInitialized(true)
        renderBatch = BatchRenderer(this, RsAndroidNative.INSTANCE)
        // A non-null gl means an earlier surface already had a context, so this call is a
        // recreation. It is reported as a lost context, and setup still continues.
        if (this.gl != null) {
            CrashReporter.recordException(IllegalStateException("glContext lost"))
        }
        this.gl = gl
        firstSurface = true
        setGlContext(GlFunctions.currentContext())
        // The queue and stage are made once per renderer; later context recreations keep them.
        if (!isReady()) {
            threadController = GlEventQueue(glSurfaceView)
            Log2.log("GL threadController created, value=" + threadController + ", currentThreadName=" + Thread.currentThread().name)
            setReady(true)
            stage = stageBuilder.create(this)
        }
        queryCapabilities()
    }

    /**
     * Only in RENDERMODE_WHEN_DIRTY must frames be asked for with requestRender; in continuous
     * mode the view draws on its own.
     */
    override fun isRenderRequired(): Boolean = (glSurfaceView.renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY)

    override fun requestRender() {
        glSurfaceView.requestRender()
    }

    fun setActive2(value: Boolean) {
        super.setActive(value)
    }

    override fun onSetup() {
    }

    /**
     * Called by the base renderer, so every GlRenderer gets the dispose-logging manager.
     */
    override fun createTextureManager(): MpTextureManager {
        return BitmapTextureManager(this)
    }

    override fun onDrawFrame(gl: GL10?) {
        renderFrame()
    }
}
