/*
 * Draws falling snowflakes as one batch of quads animated by a shader, in the same way as the rain
 * sheet. redraw clears the buffers, and a thread-bound ticker rebuilds them while the sheet is
 * enabled and visible; doRender draws them once both arrays exist. Each flake takes its texture
 * cell and size from a single random value, so larger flakes also move with a higher s. Each
 * frame, wind sets rotation and speed, and an elapsed counter with a speed-change offset gives the
 * shader a continuous phase along with the sheet color.
 */
package precipitation

import app.common.App
import app.common.DebugFlags
import app.common.Task2
import app.gl.GlFunctions
import gl.Geometry
import app.gl.ShaderProgram
import app.state.Devices
import android.opengl.GLES20
import random.RandomSource
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.thread.ThreadBoundCall
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

class SnowSheet (texture: MpTexture) : SnowSheet2(texture) {

	private var elapsed = 0L
	private var offset = 0f
	private var lastSpeed = 0f

	private var vertices: FloatArray? = null
	private var indices: ShortArray? = null
	private var sizeFactor = 1f
	private var dpiScale = 1f
	private var lastTime: Long

	private val batch = Geometry()
	private var batchIndices: ShortArray? = null
	/**
	 * Tracks the last value passed to setVisible, so repeated calls with the same value do
	 * nothing.
	 */
	private var visibleState = super.isVisible()

	private val ticker = ThreadBoundCall(object : Task2 {
		override fun run() {
			if (!isEnabled || !isVisible) {
				return
			}
			buildBuffers()
		}
	}, "SnowSheet")

	init {
		lastTime = (App.timeMs() / DebugFlags.timeSpeed).toLong()
		dpiScale = Devices.dpi / 160f
		batch.attribSizes.add(2)
		batch.attribSizes.add(2)
		// Seven floats per vertex in groups of 2, 2 and 3: position, texture coordinates, and
		// offset, speed and height.
		batch.attribSizes.add(3)
	}

	private fun createProgramAndUpload() {
		shader = renderer.shaderManager.acquire(renderer, "shaders/snow_sheet.glsl")
	}

	private fun buildBuffers() {
		val size = getSize().toFloat()
		if (size == 0f) return // wait until size is set
		if (vertices != null && indices != null) return

		// Example: size 1000, density 1 and dpiScale 2 give ceil(1000*1000*0.005/4) = 1250 flakes.
		var n = ceil((size * size * 0.005 * density) / (dpiScale * dpiScale)).toInt() // particle count
		// 16-bit indices address at most 65536 vertices, 4 per particle
		if (n > 65536 / 4) n = 65536 / 4

		var j = 0
		val vertices = FloatArray(n * 4 * 7) // size of a vertex is 7: x, y, u, v, offset, speed, height
		val cellN = 16
		for (i in 0 until n) {
			val r = RandomSource.nextFloat() // [0,1]

			// select random texture coordinates out of allowed
			val snowType = floor(r * cellN)
			// Each of the 16 cells is 0.0625 of the texture wide; r = 0.5 picks cell 8, with u
			// running from 0.5 to 0.5625.
			val x0 = snowType / cellN
			val y0 = 0f
			val x1 = x0 + 0.0625f
			val y1 = 1f

			// random particle size
			val delta = ceil(8.0).toFloat() - 2f
			// delta is 6. Example: with both scales at 1 and r = 0.5, sz = 2 + 6*0.625 = 5.75.
			val sz = 2 + delta * (0.75f * r + 0.25f) * dpiScale * sizeFactor

			val h = size + sz
			// height / time for whole height of sky, convert ms -> s
			val s = 1f / (1000f * h / (0.1f + 0.7f * r))

			val offset = RandomSource.nextFloat()

			val x = RandomSource.nextFloat() * size - size / 2f

			// fill buffer with quad points

			vertices[j++] = x + 0
			vertices[j++] = 0 + 0f
			vertices[j++] = x0
			vertices[j++] = y0

			vertices[j++] = offset
			vertices[j++] = s
			vertices[j++] = h

			val x2 = x + sz
			vertices[j++] = x2
			vertices[j++] = 0 + 0f
			vertices[j++] = x1
			vertices[j++] = y0

			vertices[j++] = offset
			vertices[j++] = s
			vertices[j++] = h

			vertices[j++] = x + 0
			vertices[j++] = 0 + sz
			vertices[j++] = x0
			vertices[j++] = y1

			vertices[j++] = offset
			vertices[j++] = s
			vertices[j++] = h

			vertices[j++] = x2
			vertices[j++] = 0 + sz
			vertices[j++] = x1
			vertices[j++] = y1

			vertices[j++] = offset
			vertices[j++] = s
			vertices[j++] = h

		}

		// create the indices
		val indices = ShortArray(n * 6)
		var count = 0

		// Two triangles per flake, as in the rain sheet. The cap of 16384 flakes keeps the largest
		// index at 65535 as an unsigned short.
		for (i in 0 until n) {
			indices[i * 6 + 0] = (count + 0).toShort()
			indices[i * 6 + 1] = (count + 1).toShort()
			indices[i * 6 + 2] = (count + 2).toShort()
			indices[i * 6 + 3] = (count + 1).toShort()
			indices[i * 6 + 4] = (count + 3).toShort()
			indices[i * 6 + 5] = (count + 2).toShort()
			count =(count + 4)  .toShort().toInt()

		}

		this.indices = indices
		this.vertices = vertices
	}

	/**
	 * Clears both arrays so buildBuffers rebuilds them instead of returning early; nothing is
	 * drawn until it does.
	 */
	override fun redraw() {
		vertices = null
		indices = null
		ticker.reschedule()
	}

	override fun doDispose() {
		if (isGlInitialized()) {
			batch.dispose()
		}
		isEnabled = false
		ticker.cancelPending()
		ticker.onReset()
		super.doDispose()
	}

	override fun doInit() {
		createProgramAndUpload()
		invalidate()
	}

	override fun doRender(transform: FloatArray) {
		val vertices = vertices ?: return
		val indices = indices ?: return

		if (!texture.hasGlTexture()) {
			return
		}

		texture.addRenderCount(0)

		// use shader program and texture
		val shader: ShaderProgram = shader ?: throw IllegalStateException("Required value was null.".toString())
		shader.bind()

		// set MVP matrix
		shader.setMatrix3("uMVMatrix", transform, 1)

		val glf = GlFunctions.instance
		glf.activeTexture(glf.texture0())
		glf.blendFunc(glf.srcAlpha(), glf.oneMinusSrcAlpha())

		val ws = windSpeed
		// Example: wind 0 at dpiScale 1 gives speed 112 and no rotation. Wind 1 gives x 40 and a
		// speed of about 118.9.
		val windX = ws * 40
		val windY = 112f
		val x = windX * dpiScale
		val y = windY * dpiScale
		val speed = sqrt((x * x + y * y).toDouble()).toFloat()

		val dir = atan2((-x).toDouble(), y.toDouble()).toFloat()
		// apply rotation of the particle system
		rotation = dir

		var current = (App.timeMs() / DebugFlags.timeSpeed).toLong()
		// While paused, dt is zero and elapsed stays where it is.
		if (!isPlay) current = lastTime
		val dt = (current - lastTime).toInt()
		lastTime = current
		// add time to elapsed
		elapsed += dt

		val prevSpeed = lastSpeed
		// Shifting offset keeps elapsed*speed - offset continuous across a speed change.
		if (prevSpeed != speed) {
			lastSpeed = speed
			offset += elapsed * (speed - prevSpeed)
		}
		shader.setFloat("uConstant", elapsed * speed - offset)
		// The shader gets the first four components of the inherited color as one vec4.
		shader.setVec4Array("uColor", floatArrayOf(color[0], color[1], color[2], color[3]), 1)

		// Indices are handed to the batch only when a new array was built, compared by identity.
		if (batchIndices !== indices) {
			batch.setIndices(indices)
			batchIndices = indices
		}
		batch.draw(vertices, null, GLES20.GL_UNSIGNED_SHORT, indices.size)

	}

	/**
	 * Becoming visible calls invalidate, so buffers the ticker skipped while the sheet was hidden
	 * can be built.
	 */
	override fun setVisible(value: Boolean) {
		if (visibleState == value) return
		visibleState = value
		super.setVisible(value)
		if (value) {
			invalidate()
		}
	}

	override fun isVisible(): Boolean {
		return super.isVisible()
	}
}
