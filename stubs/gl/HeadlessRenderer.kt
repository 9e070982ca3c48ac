/*
 * Stand-in for the landscape's GL surface: GlRenderer's job without a GLSurfaceView. create() does
 * what the surface's onSurfaceCreated and onSurfaceChanged do (the GL thread, the batch renderer, the
 * stage, the capabilities, the viewport); a caller's loop then calls renderFrame(), which updates
 * the stage and walks its tree through the batch renderer onto the headless GPU (HeadlessGpu).
 */
package stubs.gl

import app.gl.GlFunctions
import rs.lib.android.RsAndroidNative
import rs.lib.mp.pixi.BatchRenderer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.Stage

class HeadlessRenderer(name: String, private val stageFactory: Stage.StageFactory) : MpPixiRenderer(name) {

    val batch: BatchRenderer
        get() = renderBatch

    fun create(width: Int, height: Int) {
        val thread = HeadlessGlThread()
        threadController = thread
        renderBatch = BatchRenderer(this, RsAndroidNative.INSTANCE)
        setGlContext(GlFunctions.currentContext())
        setInitialized(true)
        setReady(true)
        stage = stageFactory.create(this)
        queryCapabilities()
        setViewportSize(width, height)
    }

    override fun isRenderRequired(): Boolean {
        return false
    }

    override fun onSetup() {
    }

    override fun createTextureManager(): MpTextureManager {
        return MpTextureManager(this)
    }
}
