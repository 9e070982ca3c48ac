/*
 * Builds the arc's mesh on the CPU in updateGeometry, first from init and again whenever
 * RainbowShape calls the override, then draws it with the shared batch shader. Each rebuild stores
 * fresh vertex and index arrays. doRender hands the index array to the batch only when it differs
 * from the last one, and sends the vertices on every draw.
 */
package animated

import android.opengl.GLES20
import app.gl.GlFunctions
import app.rainbow.RainbowShape
import gl.Geometry
import rs.lib.mp.pixi.MpTexture
import kotlin.math.cos
import kotlin.math.sin

/**
 * The rainbow arc: a band from radius - width to radius, between startAngle and endAngle, drawn
 * with the rainbow gradient texture running across the band (u from the inner to the outer edge).
 * Each end fades out over angleSpread.
 */
class AnimatedDrawableImpl(texture: MpTexture) : RainbowShape(texture) {
    private val batch = Geometry()
    private var vertices: FloatArray? = null
    private var indices: ShortArray? = null
    private var batchIndices: ShortArray? = null

    init {
        // position, texture coordinate, multiply colour, add colour (shaders/render_batch.glsl)
        batch.attribSizes.add(2)
        batch.attribSizes.add(2)
        batch.attribSizes.add(4)
        batch.attribSizes.add(4)
        updateGeometry()
    }

    override fun updateGeometry() {
        val segments = SEGMENTS
        // Twelve floats a vertex, matching the four attribute sizes set in init (2 + 2 + 4 + 4).
        // With 48 segments that is 49 angles × 2 edges × 12 = 1176 floats.
        val stride = 12
        val vertices = FloatArray((segments + 1) * 2 * stride)
        val inner = radius - width
        val span = endAngle - startAngle
        var j = 0
        for (i in 0..segments) {
            val angle = startAngle + span * i / segments
            val fromEnd = minOf(angle - startAngle, endAngle - angle)
            // Alpha rises linearly over angleSpread from each end. With angleSpread 0.2, a vertex
            // 0.05 from the nearer end gets 0.25. A spread of zero or less leaves the whole arc
            // opaque.
            val alpha = if (angleSpread > 0f) (fromEnd / angleSpread).coerceIn(0f, 1f) else 1f
            val c = cos(angle)
            val s = sin(angle)
            for (edge in 0..1) {
                val r = if (edge == 0) inner else radius
                vertices[j++] = c * r
                vertices[j++] = s * r
                vertices[j++] = edge.toFloat()
                vertices[j++] = 0.5f
                // multiply colour (the fade), no add colour
                vertices[j++] = 1f
                vertices[j++] = 1f
                vertices[j++] = 1f
                vertices[j++] = alpha
                // Skips the add colour, which stays zero because a new FloatArray is zero-filled.
                j += 4
            }
        }
        val indices = ShortArray(segments * 6)
        var k = 0
        // Two triangles per segment, over its inner (even) and outer (odd) vertices: segment 0
        // gives 0,1,2 and 1,3,2. The 48 segments use 288 indices, reaching up to vertex 97.
        for (i in 0 until segments) {
            val v = (i * 2).toShort()
            indices[k++] = v
            indices[k++] = (v + 1).toShort()
            indices[k++] = (v + 2).toShort()
            indices[k++] = (v + 1).toShort()
            indices[k++] = (v + 3).toShort()
            indices[k++] = (v + 2).toShort()
        }
        this.vertices = vertices
        this.indices = indices
    }

    override fun doInit() {
        shader = renderer.shaderManager.acquire(renderer, "shaders/render_batch.glsl")
    }

    override fun doRender(matrix: FloatArray) {
        if (!isVisible()) return
        val vertices = vertices ?: return
        val indices = indices ?: return
        if (!texture.hasGlTexture()) return
        texture.addRenderCount(0)
        val shader = shader ?: return
        shader.bind()
        shader.setMatrix3("uMVMatrix", matrix, 1)
        val glf = GlFunctions.instance
        glf.activeTexture(glf.texture0())
        glf.blendFunc(glf.srcAlpha(), glf.oneMinusSrcAlpha())
        // Compared by identity, so a rebuilt index array is uploaded once and reused on later
        // frames.
        if (batchIndices !== indices) {
            batch.setIndices(indices)
            batchIndices = indices
        }
        batch.draw(vertices, null, GLES20.GL_UNSIGNED_SHORT, indices.size)
    }

    override fun doDispose() {
        if (isGlInitialized()) {
            batch.dispose()
        }
        super.doDispose()
    }

    private companion object {
        const val SEGMENTS = 48
    }
}
