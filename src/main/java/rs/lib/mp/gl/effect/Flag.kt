package rs.lib.mp.gl.effect

import app.common.App
import app.common.DebugFlags
import app.gl.GlFunctions
import gl.Geometry
import kotlin.math.abs
import kotlin.math.min
import rs.lib.mp.pixi.GlRenderable
import rs.lib.mp.pixi.MpTexture

/**
 * A flag waving in the wind: the texture on a strip of columns fixed at the pole (x = 0), each
 * column swinging and shaded by a wave that runs along the flag, faster and higher as the wind
 * grows. A calm flag hangs nearly still.
 */
class Flag(private val texture: MpTexture) : GlRenderable() {
    private val mesh = Geometry()
    private var vertices: FloatArray? = null
    private var indices: ShortArray? = null
    private var flagWidth = 0
    private var flagHeight = 0

    /**
     * Wind speed in m/s; NaN counts as calm.
     */
    var windSpeed = 0f
        @JvmName("windSpeedAssign") set

    init {
        // position (2), texture coordinates (2), shade (1)
        mesh.attribSizes.add(2)
        mesh.attribSizes.add(2)
        mesh.attribSizes.add(1)
    }

    fun setSize(width: Int, height: Int) {
        if (flagWidth == width && flagHeight == height) return
        flagWidth = width
        flagHeight = height
        buildMesh()
    }

    fun setWindSpeed(value: Float) {
        windSpeed = value
    }

    private fun buildMesh() {
        val n = COLUMNS
        vertices = FloatArray((n + 1) * 2 * 5)
        val indices = ShortArray(n * 6)
        for (i in 0 until n) {
            val v = (i * 2).toShort()
            indices[i * 6] = v
            indices[i * 6 + 1] = (v + 1).toShort()
            indices[i * 6 + 2] = (v + 2).toShort()
            indices[i * 6 + 3] = (v + 1).toShort()
            indices[i * 6 + 4] = (v + 3).toShort()
            indices[i * 6 + 5] = (v + 2).toShort()
        }
        this.indices = indices
        mesh.setIndices(indices)
    }

    /**
     * Lays the columns out for the time [timeMs]: the wave's height grows with the distance from
     * the pole, and its crests are lit, its troughs shaded.
     */
    private fun updateVertices(timeMs: Long) {
        val vertices = vertices ?: return
        var wind = abs(windSpeed)
        if (wind.isNaN()) wind = 0f
        val strength = min(wind / 10f, 1f)
        val amplitude = flagHeight * (0.03f + 0.12f * strength)
        val speed = 0.002f + 0.006f * strength
        val n = COLUMNS
        for (i in 0..n) {
            val u = i.toFloat() / n
            val phase = u * WAVES * 6.2831855f - timeMs * speed
            val s = kotlin.math.sin(phase)
            val dy = s * amplitude * u
            // the flag droops a little without wind
            val droop = (1f - strength) * flagHeight * 0.1f * u
            val x = u * flagWidth * (1f - 0.05f * abs(s) * u)
            val shade = 1f - 0.25f * kotlin.math.cos(phase) * u
            var k = i * 10
            vertices[k] = x
            vertices[k + 1] = dy + droop
            vertices[k + 2] = u
            vertices[k + 3] = 0f
            vertices[k + 4] = shade
            k += 5
            vertices[k] = x
            vertices[k + 1] = flagHeight + dy + droop
            vertices[k + 2] = u
            vertices[k + 3] = 1f
            vertices[k + 4] = shade
        }
    }

    override fun doInit() {
        shader = renderer.shaderManager.acquire(renderer, "shaders/flag.glsl")
    }

    override fun doRender(matrix: FloatArray) {
        val vertices = vertices ?: return
        val indices = indices ?: return
        if (!texture.hasGlTexture()) return
        updateVertices((App.timeMs() / DebugFlags.timeScale).toLong())
        val shader = requireShader()
        shader.bind()
        shader.setMatrix3("uMVMatrix", matrix, 1)
        shader.setFloat("uAlpha", worldAlpha)
        val glf = GlFunctions
        glf.activeTexture(glf.texture0())
        texture.addRenderCount(0)
        glf.blendFunc(glf.srcAlpha(), glf.oneMinusSrcAlpha())
        mesh.draw(vertices, null, glf.getIndexType(), indices.size)
    }

    override fun doDispose() {
        if (isGlInitialized()) {
            mesh.dispose()
        }
        super.doDispose()
    }

    companion object {
        private const val COLUMNS = 16
        private const val WAVES = 1.5f
    }
}
