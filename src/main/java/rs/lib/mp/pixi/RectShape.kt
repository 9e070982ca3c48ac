/*
 * Draws a thick line as a GL quad from topLeft to bottomRight, pushed out by scale on each side.
 * It uses the colour from the colour transform and alpha. The vertices are rebuilt on every
 * doRender, so topLeft and bottomRight can be changed in place between frames.
 */
package rs.lib.mp.pixi

import app.gl.GlFunctions
import gl.Geometry
import app.gl.Vector2

class RectShape : GlRenderable() {
    var topLeft: Vector2 = Vector2()
    var bottomRight: Vector2 = Vector2()
    private val vertices = FloatArray(8)
    /**
     * Two triangles: 0,1,2 and 2,3,0.
     */
    private val indices = shortArrayOf(0, 1, 2, 2, 3, 0)
    private val mesh = Geometry()
    // Half-width of the quad; named apart from DisplayObject.getScale() on the JVM.
    @get:JvmName("getLineScale") @set:JvmName("setLineScale")
    var scale = 1f

    init {
        setColor(0x317eba)
        mesh.attribSizes.add(2)
    }

    private fun updateVertices() {
        // Direction turned a quarter turn, then normalized, used as the offset to each side.
        val side = Vector2(bottomRight.y - topLeft.y, topLeft.x - bottomRight.x)
        side.normalizeInPlace()
        // E.g. topLeft (0,0), bottomRight (10,0) and scale 1: side becomes (0,-1), giving corners
        // (0,1), (0,-1), (10,-1), (10,1).
        val p1 = topLeft.minus(side.scaled(scale))
        vertices[0] = p1.x
        vertices[1] = p1.y
        val p2 = topLeft.plus(side.scaled(scale))
        vertices[2] = p2.x
        vertices[3] = p2.y
        val p3 = bottomRight.plus(side.scaled(scale))
        vertices[4] = p3.x
        vertices[5] = p3.y
        val p4 = bottomRight.minus(side.scaled(scale))
        vertices[6] = p4.x
        vertices[7] = p4.y
    }

    override fun doDispose() {
        if (isGlInitialized()) {
            mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.shaderManager.acquire(renderer, "shaders/simple.glsl")
        updateVertices()
        mesh.setIndices(indices)
    }

    override fun doRender(transform: FloatArray) {
        // doRender does nothing until GL is initialized.
        if (!isGlInitialized()) {
            return
        }
        val program = requireShader()
        program.bind()
        program.setMatrix3("uMVMatrix", transform, 1)
        val gl = GlFunctions.instance
        gl.enable(gl.blend())
        gl.blendFunc(gl.srcAlpha(), gl.oneMinusSrcAlpha())
        val colorTransform = requestColorTransform()
        program.setVec4Array("col", floatArrayOf(colorTransform[4], colorTransform[5], colorTransform[6], this.alpha), 1)
        // Rebuilt every frame from the current endpoints and scale, because none of them has a
        // setter that rebuilds the vertices.
        updateVertices()
        mesh.draw(vertices, null, gl.getIndexType(), indices.size)
    }

    companion object
}
