/*
 * Base for display objects that draw themselves with a GL shader. The first render stores the
 * renderer, subscribes to its onAfterRender event and calls doInit. When that event fires, drop
 * clears the initialized flag and unsubscribes, so the next render runs init and doInit again.
 * Each render composes the world transform with the renderer's optional view matrix, widens it to
 * 4x4, combines it with the projection through Matrix2 and passes transform4 to doRender.
 */
package rs.lib.mp.pixi

import app.gl.ShaderProgram
import rs.lib.mp.event.EventListener

abstract class GlRenderable : DisplayObject() {
    private var isGlInitialized = false
    lateinit var renderer: MpPixiRenderer
    protected var shader: ShaderProgram? = null
    /**
     * Scratch matrices are kept as fields so every render reuses them instead of allocating.
     */
    private val tempTransform = Matrix2.create()

    /**
     * 4x4 matrix buffers
     */
    private val transpose = FloatArray(16)
    private val transform4 = FloatArray(16)

    protected abstract fun doInit()

    private val onSurfaceDropped = object : EventListener<Any> {
        override fun onEvent(o: Any) {
            drop()
        }
    }

    private fun drop() {
        isGlInitialized = false
        renderer.onAfterRender.remove(onSurfaceDropped)
    }


    protected abstract fun doRender(matrix: FloatArray)

    fun render(renderer: MpPixiRenderer, projection: FloatArray) {
        if (!isGlInitialized) {
            init(renderer)
        }

        var transform = this.getWorldTransform()

        val viewMatrix = renderer.viewMatrix
        if (viewMatrix != null) {
            // Affine product view × world over 2x3 row-major matrices. Example: view [1,0,10,
            // 0,1,20] and world [2,0,5, 0,2,0] give [2,0,15, 0,2,20]; the scale is kept and the
            // translation shifts by (10,20).
            val a = viewMatrix[0] * transform[0] + viewMatrix[1] * transform[3]
            val b = viewMatrix[0] * transform[1] + viewMatrix[1] * transform[4]
            val c = viewMatrix[0] * transform[2] + viewMatrix[1] * transform[5] + viewMatrix[2]

            val d = viewMatrix[3] * transform[0] + viewMatrix[4] * transform[3]
            val e = viewMatrix[3] * transform[1] + viewMatrix[4] * transform[4]
            val f = viewMatrix[3] * transform[2] + viewMatrix[4] * transform[5] + viewMatrix[5]

            val tempTransform = this.tempTransform
            tempTransform[0] = a
            tempTransform[1] = b
            tempTransform[2] = c

            tempTransform[3] = d
            tempTransform[4] = e
            tempTransform[5] = f
            transform = tempTransform
        }

        val matrix = Matrix2
        matrix.toMatrix4(transform, transform4)
        matrix.transpose(transpose, 0, transform4, 0)
        matrix.multiply(transform4, projection, transpose)
        doRender(transform4)
    }

    protected fun requireShader() : ShaderProgram {
        return this.shader ?: throw IllegalStateException("Required value was null.");
    }

    override fun doDispose() {
        // renderer is lateinit and assigned only in init, so it is read only once initialized; the
        // shader is then released and the listener removed.
        if (isGlInitialized) {
            val drawManager = renderer.shaderManager
            drawManager.release(shader, true)
            shader = null

            drop()
        }
    }

    private fun init(renderer: MpPixiRenderer) {
        isGlInitialized = true
        renderer.onAfterRender.add(onSurfaceDropped)
        this.renderer = renderer
        doInit()
    }

    protected fun isGlInitialized(): Boolean {
        return isGlInitialized
    }

    protected fun setGlInitialized(isGlInitialized: Boolean) {
        this.isGlInitialized = isGlInitialized
    }

}
