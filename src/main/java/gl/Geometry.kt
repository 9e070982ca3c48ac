package gl

import app.gl.GlFunctions

/**
 * A vertex buffer of interleaved float attributes and a fixed index buffer, drawn as triangles.
 * attribSizes holds the float count of each attribute, in shader location order.
 */
class Geometry {
    val attribSizes = ArrayList<Int>()
    private var indices: ShortArray? = null
    private var vertexBuffer = -1
    private var indexBuffer = -1

    /**
     * A new array replaces the uploaded index buffer; the same array keeps it.
     */
    fun setIndices(indices: ShortArray) {
        if (this.indices === indices) return
        if (indexBuffer != -1) GlFunctions.deleteBuffers(1, intArrayOf(indexBuffer))
        this.indices = indices
        indexBuffer = -1
    }

    /**
     * Uploads the vertices (all of them, or the first floatCount floats) and draws indexCount
     * indices of the given type (without indices, indexCount vertices) in the given mode.
     */
    fun draw(vertices: FloatArray, floatCount: Int?, indexType: Int, indexCount: Int, mode: Int = GlFunctions.triangles()) {
        val gl = GlFunctions
        val ids = IntArray(1)
        if (vertexBuffer == -1) {
            gl.genBuffers(1, ids)
            vertexBuffer = ids[0]
        }
        gl.bindBuffer(gl.arrayBuffer(), vertexBuffer)
        val count = floatCount ?: vertices.size
        gl.bufferDataF(gl.arrayBuffer(), count * 4L, vertices, gl.staticDraw())
        val stride = attribSizes.sum() * 4
        var offset = 0
        for (i in attribSizes.indices) {
            gl.enableVertexAttribArray(i)
            gl.vertexAttribPointer(i, attribSizes[i], gl.floatType(), false, stride, offset)
            offset += attribSizes[i] * 4
        }
        val ind = indices
        if (ind != null) {
            if (indexBuffer == -1) {
                gl.genBuffers(1, ids)
                indexBuffer = ids[0]
                gl.bindBuffer(gl.elementArrayBuffer(), indexBuffer)
                gl.bufferDataS(gl.elementArrayBuffer(), ind.size * 2L, ind, gl.staticDraw())
            } else {
                gl.bindBuffer(gl.elementArrayBuffer(), indexBuffer)
            }
            gl.drawElements(mode, indexCount, indexType, 0)
        } else {
            gl.drawArrays(mode, 0, indexCount)
        }
    }

    fun dispose() {
        val gl = GlFunctions
        if (vertexBuffer != -1) gl.deleteBuffers(1, intArrayOf(vertexBuffer))
        if (indexBuffer != -1) gl.deleteBuffers(1, intArrayOf(indexBuffer))
        vertexBuffer = -1
        indexBuffer = -1
    }
}
