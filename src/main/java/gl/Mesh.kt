package gl

import app.gl.GlFunctions

/**
 * A mesh drawn from vertices and indices handed in with each draw; attribs holds the float count
 * of each vertex attribute, in shader location order.
 */
class Mesh {
    private val geometry = Geometry()

    val attribs: ArrayList<Int>
        get() = geometry.attribSizes

    /**
     * Uploads the vertices and draws all the indices in the given mode. The same index array keeps
     * its uploaded buffer.
     */
    fun draw(vertices: FloatArray, indices: ShortArray, mode: Int) {
        geometry.setIndices(indices)
        geometry.draw(vertices, null, GlFunctions.getIndexType(), indices.size, mode)
    }

    fun dispose() = geometry.dispose()
}
