/*
 * Draws a single width×height rectangle with a gradient shader whose variant is picked by a
 * DIRECTION define. doInit loads that shader and fills the quad's vertices and triangle indices.
 * doRender binds the shader and passes it the transform, the tint with alpha, and the object's
 * on-screen position and height, then draws the mesh. Only directions 4 and 3 pass doInit, and the
 * direction must be set before init because it is fixed when the shader loads.
 */
package app.indicator

import app.gl.GlFunctions
import gl.Mesh
import rs.lib.mp.pixi.GlRenderable

class SmoothGradientCover: GlRenderable() {
    private var direction = 4
    private var width = 200
    private var height = 200
    /**
     * Four corners as x,y pairs: (0,0), (w,0), (w,h), (0,h).
     */
    private val vertices = FloatArray(8)
    /**
     * Two triangles, 0-1-2 and 0-2-3, covering the quad.
     */
    private val indices = ShortArray(6)
    private val mesh = Mesh()

    private fun updateVertices() {
        vertices[0] = 0f
        vertices[1] = 0f
        vertices[2] = width.toFloat()
        vertices[3] = 0f
        vertices[4] = width.toFloat()
        vertices[5] = height.toFloat()
        vertices[6] = 0f
        vertices[7] = height.toFloat()
    }

    private fun createProgramAndUpload() {
        shader = renderer.shaderCache.loadShader(renderer,"shaders/smooth_gradient_cover.glsl",
            setOf("DIRECTION " + direction))
    }

    /**
     * Same-size calls are skipped, and only the vertex positions change; the shader is kept.
     */
    fun resize(width: Int, height: Int) {
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height

        updateVertices()
    }

    /**
     * The mesh is released only when GL was initialized.
     */
    override fun doDispose() {
        if (isGlInitialized()) {
            mesh.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        when (direction) {
            4, 3 -> {
                createProgramAndUpload()
                updateVertices()
                indices[0] = 0
                indices[1] = 1
                indices[2] = 2
                indices[3] = 0
                indices[4] = 2
                indices[5] = 3
                mesh.attribs.add(2)
            }
            else -> error("Unexpected direction = $direction")
        }
    }

    override fun doRender(transform: FloatArray) {
        val shader = checkNotNull(shader)
        shader.bind()
        shader.setMatrix3("uMVMatrix", transform, 1)
        val gl = GlFunctions.instance
        gl.bindBuffer(gl.buffer)
        gl.setViewport(gl.viewportWidth, gl.viewportHeight)
        val colorTransforms = requestColorTransform()
        shader.setVec4Array("uColor", floatArrayOf(colorTransforms[4], colorTransforms[5], colorTransforms[6], alpha), 1)
        val stage = checkNotNull(stage)
        val worldTransform = worldTransform
        // The y value is flipped against the stage height for a bottom-up origin, e.g. stage
        // height 1000 and y 200 give 800.
        val x = worldTransform[2]
        val y = worldTransform[5]
        shader.setVec4Array("uData", floatArrayOf(x, stage.height - y, height.toFloat(), 0f), 1)
        mesh.draw(vertices, indices, gl.drawMode)
    }

    /**
     * Only stored; it takes effect at the next doInit shader load.
     */
    fun setDirection(direction: Int) {
        this.direction = direction
    }

    companion object
}
