/*
 * Renders mirrored copies of registered display objects into an offscreen texture, which other
 * code can read as reflectionMesh. The texture and frame buffer are created through queued
 * renderer work once the container joins a stage, and ready is set only after that. They are
 * rebuilt whenever the renderer resizes or finishes a render. render() throws until both exist.
 */
package yo.lib.mp.gl.landscape.core

import java.util.ArrayList

import app.common.DebugFlags
import app.gl.FrameBuffer
import app.gl.GlFunctions
import observable.LandscapeContext
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PixiRenderable
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.Rect2

class LandscapeReflection(private val context: LandscapeContext) : DisplayContainer(), PixiRenderable {
    var ready : Boolean = false

    private var rendering = false
    private var pendingDispose = false

    private var buffer: FrameBuffer? = null
    var reflectionMesh: MpTexture? = null

    /**
     * Reflections render in the order they were added.
     */
    private var reflections = ArrayList<Reflection>()

    private val matrix = Matrix2.create()
    private val clipRect = Rect2()
    private val point = PointF2()

    init {
        name = "landscapeReflection"
    }

    override fun render(renderer: MpPixiRenderer) {
        val buffer = buffer ?: throw IllegalStateException("Required value was null.")
        val reflectionMesh = reflectionMesh ?: throw IllegalStateException("Required value was null.")

        buffer.bindWithoutAttachments()
        buffer.attachTexture(0, reflectionMesh, true)
        if (DebugFlags.isDebug) buffer.checkStatus("LandscapeReflection.render()")
        val color = context.airColor
        // Unpacks a 0xRRGGBB color: for 0x336699, red is 0x33 / 255 = 0.2.
        val red = (color shr 16 and 0xff) / 255f
        val green = (color shr 8 and 0xff) / 255f
        val blue = (color shr 0 and 0xff) / 255f
        GlFunctions.instance.clearColor(red, green, blue, 1f)
        GlFunctions.instance.clear(GlFunctions.instance.colorBufferBit())
        rendering = true
        // The renderer stays frozen for the whole loop, and every reflection draws into the same
        // buffer.
        renderer.freeze()
        for (r in reflections) {
            val dob = r.target
            point.x = 0f
            // The mirror line is the target's pivot Y shifted by the reflection's offset. It is
            // given in local coordinates and then converted to global ones.
            point.y = dob.getPivotY() + r.offset
            dob.localToGlobal(point, point)
            val y = point.y
            // mirror vertically around the reflection line
            Matrix2.identity(matrix)
            matrix[2] = 0f
            matrix[4] = -1f
            matrix[5] = 2 * y
            val clip = dob.getWorldClipRect()
            // The clip rect is mirrored around y. With top 100, height 50 and y 200, moved is 300
            // and final is 250, so the new rect has top 250 and height 50.
            val moved = -(clip.top - y) + y
            val final = -(clip.top + clip.height - y) + y
            clipRect.copyFrom(clip)
            clipRect.top = final
            clipRect.height = moved - final
            renderer.viewMatrix = matrix
            renderer.renderConfig = clipRect
            renderer.scale = r.alpha
            renderer.renderObject(dob)
            // View matrix, clip and scale are reset after each object so that the next reflection
            // and any later rendering start from the defaults.
            renderer.viewMatrix = null
            renderer.renderConfig = null
            renderer.scale = 1f
        }
        renderer.unfreeze()
        rendering = false
        buffer.unbind()
    }

    override fun doDispose() {
        reflectionMesh?.dispose()
        buffer?.release()
    }

    override fun doStageAdded() {
        val renderer = stage?.renderer ?: throw IllegalStateException("Required value was null.")
        val manager = renderer.textureManager
        val width = renderer.width
        val height = renderer.height
        // The work is queued with the size read at this moment. It is skipped if the container is
        // disposed before the queue runs. The texture is made before refresh(), which throws
        // without it.
        renderer.enqueuePending {
            if (isDisposed) return@enqueuePending
            if (reflectionMesh == null) {
                reflectionMesh = MpTexture("landscape reflection", manager, width, height, 4, 28, 0)
            }
            refresh()
            ready = true
        }
        // Both handlers must be removed in doStageRemoved with the same function references.
        renderer.onResize.add(::onRendererResize)
        renderer.onAfterRender.add(::onSurfaceDropped)
    }

    override fun doStageRemoved() {
        val renderer = stage?.renderer ?: throw IllegalStateException("Required value was null.")
        renderer.onResize.remove(::onRendererResize)
        renderer.onAfterRender.remove(::onSurfaceDropped)
        if (pendingDispose && !isDisposed) {
            dispose()
        }
    }

    private fun onRendererResize(e: Any?) {
        val r = stage?.renderer ?: throw IllegalStateException("Required value was null.")
        r.enqueuePending { if (!this.isDisposed) refresh() }
    }

    /**
     * This is bound to onAfterRender, so after each render the buffer is queued to be released and
     * rebuilt at the current renderer size.
     */
    private fun onSurfaceDropped(e: Any?) {
        val r = stage?.renderer ?: throw IllegalStateException("Required value was null.")
        r.enqueuePending {
            if (!this.isDisposed) {
                buffer?.release()
                buffer = null
                refresh()
            }
        }
    }

    /**
     * Returns quietly when the container is off stage. Otherwise it sizes the texture and creates
     * or resizes the buffer to match the renderer.
     */
    private fun refresh() {
        val renderer = stage?.renderer ?: return
        val width = renderer.width
        val height = renderer.height
        val r = reflectionMesh ?: throw IllegalStateException("Required value was null.")
        r.resize(width, height)
        var b = buffer
        if (b == null) {
            b = FrameBuffer(renderer, width, height)
            // The new buffer is unbound at once; render() binds it only while drawing.
            b.unbind()
            buffer = b
        } else {
            b.resize(width, height)
        }
    }

    fun addReflection(reflection: Reflection) {
        reflections.add(reflection)
    }

    fun removeReflection(reflection: Reflection) {
        reflections.remove(reflection)
    }

    /**
     * A display object to mirror. Subclasses may override offset to move the mirror line away from
     * the target's pivot. alpha is passed to the renderer as the scale for this object's pass.
     */
    open class Reflection(target: DisplayObject) {
        open val offset: Float = 0f
        var alpha = 1f
        val target = target

    }
}
