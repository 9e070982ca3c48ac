/*
 * Draws a GL quad around the origin with the circle shader, sized from radius. Vertices are built
 * in doInit, and again on each radius change once GL is initialized. doRender binds the shader and
 * turns on alpha blending. It sets the colour from the colour transform's entries 4 to 6 plus
 * alpha, and sets uData from the world position and the scaled radius.
 */
package rs.lib.mp.pixi

import app.gl.GlFunctions
import gl.Geometry

class CircleShape : GlRenderable() {
    /**
     * Four x,y corners; e.g. radius 10 gives (-10,-10), (10,-10), (10,10), (-10,10).
     */
    private val vertices = FloatArray(8)
    /**
     * Two triangles over those corners: 0,1,2 and 0,2,3.
     */
    private val indices = shortArrayOf(0, 1, 2, 0, 2, 3)
    private val mesh = Geometry()
    var radius: Float = 0f
        set(value) {
            if (field == value) {
                return
            }
            field = value
            // Before GL is initialized the vertices are left alone; doInit builds them from the
            // current radius.
            if (isGlInitialized()) {
                updateVertices()
            }
        }

    init {
        setColor(0x317eba)
        mesh.attribSizes.add(2)
    }

    private fun updateVertices() {
        val size = radius
        vertices[0] = -size
        vertices[1] = -size
        vertices[2] = size
        vertices[3] = -size
        vertices[4] = size
        vertices[5] = size
        vertices[6] = -size
        vertices[7] = size
    }

    override fun doDispose() {
        if (isGlInitialized()) {
            mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.shaderManager.acquire(renderer, "shaders/circle.glsl")
        updateVertices()
        mesh.setIndices(indices)
    }

    override fun doRender(transform: FloatArray) {
        val stage = requireStage()
        val program = requireShader()
        program.bind()
        program.setMatrix3("uMVMatrix", transform, 1)
        val gl = GlFunctions.instance
        gl.enable(gl.blend())
        gl.blendFunc(gl.srcAlpha(), gl.oneMinusSrcAlpha())
        val colorTransform = requestColorTransform()
        program.setVec4Array("uColor", floatArrayOf(colorTransform[4], colorTransform[5], colorTransform[6], this.alpha), 1)
        val worldTransform = this.worldTransform
        // Entries 2 and 5 of worldTransform are read as the x and y translation, and entry 0 as
        // the x scale.
        val x = worldTransform[2]
        val y = worldTransform[5]
        val scaleX = worldTransform[0]
        // Center in window coordinates (y flipped) and radius scaled to the world
        program.setVec4Array("uData", floatArrayOf(x, stage.height - y, radius * scaleX, 0f), 1)
        mesh.draw(vertices, null, gl.getIndexType(), indices.size)
    }

    companion object
}
