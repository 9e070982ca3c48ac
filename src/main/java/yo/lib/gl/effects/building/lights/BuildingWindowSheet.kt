/*
 * Draws a building's windows as one batch of colored quads. Callers set currentRoomCount and call
 * addWindow at most windowCount times, grouped by ascending room. They then call complete, which
 * randomly renumbers the rooms and copies the arrays into native buffers. Each vertex holds seven
 * floats: position, RGBA color and room number. doRender passes the room count, the highest lit
 * index, the room offset and the air color transform to the shader. Nothing is drawn until the
 * buffers exist or while no room is lit.
 */
package yo.lib.gl.effects.building.lights

import android.opengl.GLES20
import color.ColorTransformUtil
import random.RandomSource
import rs.lib.mp.pixi.GlRenderable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

class BuildingWindowSheet(val windowCount: Int) : GlRenderable() {
    @JvmField
    var currentRoomCount = 0
    private var vertices:FloatArray = FloatArray(windowCount * QUAD_VERTEX_COUNT * VERTEX_LENGTH)
    private var indices:ShortArray = ShortArray(windowCount * QUAD_INDEX_COUNT)
    private var windowIndex: Short = 0
    var roomIndexOffset = 0

    private lateinit var indexBuffer: ShortBuffer
    private lateinit var vertexBuffer: FloatBuffer
    private var isGeometryInvalid = false
    private var wereBuffersCreated = false

    var roomLitCount = 0

    private val ctVector = ColorTransformUtil.create()

    override fun doInit() {
        createProgramAndUpload()
        validateGeometry()
    }

    private fun createProgramAndUpload() {
        shader = renderer.shaderManager.acquire(renderer, "shaders/building_window_sheet.glsl")
    }

    private fun shuffleRoomIndices() {
        val roomCount = currentRoomCount

        var j = 0
        var k = 0
        // oldVi holds the room numbers not yet handed out; each pick moves the last free one into
        // the picked slot, as in a Fisher-Yates shuffle.
        val oldVi = IntArray(roomCount)
        while (j < roomCount) {
            oldVi[j] = j
            j++
        }
        // windows are stored grouped by room, so one pass over them goes room by room
        var l = 0
        while (k < roomCount) {
            val `val` = RandomSource.nextFloat()
            val range = roomCount - k
            // With 3 rooms, a draw of 0.5 at k = 0 gives index 1: room 0 becomes 1 and oldVi turns
            // into 0, 2, 2, leaving 0 and 2 to draw from.
            val index = Math.floor((`val` * range).toDouble()).toFloat().toInt()
            val oldV = oldVi[index]
            oldVi[index] = oldVi[roomCount - 1 - k]
            // Index of the last quad.
            val len = vertices.size / (4 * VERTEX_LENGTH) - 1
            while (true) {
                // Offset of the room field in the first vertex of quad l.
                val x = l * VERTEX_LENGTH * 4 + 6
                val vX = vertices[x].toInt()
                // Stops at the first quad not in room k, which relies on windows being added in
                // ascending room order.
                if (vX != k)
                    break

                for (i in 0..3) {
                    vertices[x + i * VERTEX_LENGTH] = oldV.toFloat()
                }
                if (++l > len)
                    break
            }
            k++
        }
    }

    private fun validateGeometry() {
        // Buffers are rebuilt only after complete has flagged the geometry.
        if (!isGeometryInvalid) {
            return
        }
        isGeometryInvalid = false

        val byteOrder = ByteOrder.nativeOrder()
        // Native-order direct buffers let GL read the arrays from client memory;
        // wereBuffersCreated gates doRender.
        wereBuffersCreated = true

        var iBuff = ByteBuffer.allocateDirect(indices.size * 2).order(byteOrder).asShortBuffer()
        iBuff.put(indices)
        iBuff.position(0)
        indexBuffer = iBuff

        var vBuff = ByteBuffer.allocateDirect(vertices.size * 4).order(byteOrder).asFloatBuffer()
        vBuff.put(vertices)
        vBuff.position(0)
        vertexBuffer = vBuff
    }

    fun addWindow(v: Int, x: Float, y: Float, w: Float, h: Float) {
        val rci = currentRoomCount.toFloat()
        // Splits 0xRRGGBB into 0..1 channels, so a byte of 0xFF becomes 1.0; alpha is always 1.
        val r = (v shr 16 and 0xff) / 255.0f
        val g = (v shr 8 and 0xff) / 255f
        val b = (v and 0xff) / 255f

        // Each window owns 4 vertices of 7 floats, 28 floats in all, starting at windowIndex * 28.
        var i = windowIndex * VERTEX_LENGTH * QUAD_VERTEX_COUNT

        var j = i

        val j0 = 0
        // Corners go in the order (x, y), (x + w, y), (x, y + h), (x + w, y + h).
        vertices[j + j0] = x
        val j1 = 1
        vertices[j + j1] = y
        val j2 = 2
        vertices[j + j2] = r
        val j3 = 3
        vertices[j + j3] = g
        val j4 = 4
        vertices[j + j4] = b
        val j5 = 5
        vertices[j + j5] = 1f
        val j6 = 6
        vertices[j + j6] = rci

        j += VERTEX_LENGTH

        val k0 = 0
        vertices[j + k0] = x + w
        val k1 = 1
        vertices[j + k1] = y
        val k2 = 2
        vertices[j + k2] = r
        val k3 = 3
        vertices[j + k3] = g
        val k4 = 4
        vertices[j + k4] = b
        val k5 = 5
        vertices[j + k5] = 1f
        val k6 = 6
        vertices[j + k6] = rci

        j += VERTEX_LENGTH
        val l0 = 0
        vertices[j + l0] = x
        val l1 = 1
        vertices[j + l1] = y + h
        val l2 = 2
        vertices[j + l2] = r
        val l3 = 3
        vertices[j + l3] = g
        val l4 = 4
        vertices[j + l4] = b
        val l5 = 5
        vertices[j + l5] = 1f
        val l6 = 6
        vertices[j + l6] = rci

        j += VERTEX_LENGTH
        val n0 = 0
        vertices[j + n0] = x + w
        val n1 = 1
        vertices[j + n1] = y + h
        val n2 = 2
        vertices[j + n2] = r
        val n3 = 3
        vertices[j + n3] = g
        val n4 = 4
        vertices[j + n4] = b
        val n5 = 5
        vertices[j + n5] = 1f
        val n6 = 6
        vertices[j + n6] = rci


        // indices
        val k = (windowIndex * QUAD_VERTEX_COUNT).toShort()
        i = windowIndex * QUAD_INDEX_COUNT

        // The two triangles 0-1-2 and 1-3-2 over this window's vertices cover the quad.
        indices[i + 0] = (0 + k).toShort()
        indices[i + 1] = (1 + k).toShort()
        indices[i + 2] = (2 + k).toShort()

        indices[i + 3] = (1 + k).toShort()
        indices[i + 4] = (3 + k).toShort()
        indices[i + 5] = (2 + k).toShort()

        windowIndex++
    }

    fun complete() {
        shuffleRoomIndices()
        isGeometryInvalid = true
        validateGeometry()
    }

    override fun doRender(mvMatrix: FloatArray) {
        if (!wereBuffersCreated || roomLitCount == 0)
            return

        val s = requireShader()
        s.bind()

        s.setMatrix3("uMVMatrix", mvMatrix, 1)

        // Enable blending
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // Enable the arrays buffer for vertex attrib 0
        GLES20.glEnableVertexAttribArray(0)
        //		 Enable the arrays buffer for vertex attrib 1
        GLES20.glEnableVertexAttribArray(1)
        //		 Enable the arrays buffer for vertex attrib 2
        GLES20.glEnableVertexAttribArray(2)


        // Load the vertex position data into the shader
        GLES20.glVertexAttribPointer(
            0, 2, GLES20.GL_FLOAT, false,
            4 * VERTEX_LENGTH, vertexBuffer.position(0)
        )
        // Load the color data into the shader
        GLES20.glVertexAttribPointer(
            1, 4, GLES20.GL_FLOAT,
            false, 4 * VERTEX_LENGTH, vertexBuffer.position(2)
        )
        // Load the room indices into the shader
        GLES20.glVertexAttribPointer(
            2, 1, GLES20.GL_FLOAT,
            false, 4 * VERTEX_LENGTH, vertexBuffer.position(6)
        )


        s.setInt("uRoomCount", currentRoomCount)
        // The shader gets the highest lit index, so 20 lit rooms send 19.
        s.setInt("uMaxLitRoomIndex", roomLitCount - 1)
        s.setInt("uRoomIndexOffset", roomIndexOffset)
        s.setVec4Array("uCtMultiply", floatArrayOf(ctVector[0], ctVector[1], ctVector[2], ctVector[3]), 1)
        s.setVec4Array("uCtAdd", floatArrayOf(ctVector[4], ctVector[5], ctVector[6], ctVector[7]), 1)


        // Draws every allocated slot; slots never filled keep zero indices and so form empty
        // triangles.
        GLES20.glDrawElements(
            GLES20.GL_TRIANGLES, indexBuffer.capacity(),
            GLES20.GL_UNSIGNED_SHORT, indexBuffer
        )


        GLES20.glDisableVertexAttribArray(0)
        GLES20.glDisableVertexAttribArray(1)
        GLES20.glDisableVertexAttribArray(2)
    }

    fun updateAirColorTransform(v: FloatArray) {
        // The first four values become the multiply vector and the next four the add vector,
        // matching the uniforms in doRender.
        for (i in v.indices) {
            ctVector[i] = v[i]
        }
    }

    override fun toString(): String {
        return super.toString() + ", name=" + name
    }

    companion object {
        private const val VERTEX_LENGTH = 7
        private const val QUAD_VERTEX_COUNT = 4
        /**
         * One window is a quad of 4 vertices and 6 indices.
         */
        private const val QUAD_INDEX_COUNT = 6
    }
}
