/*
 * Draws falling rain as one batch of textured quads whose per-particle data is interpreted by a
 * shader. After a size or density change clears the buffers, a thread-bound ticker rebuilds the
 * vertex and index arrays, but only while the sheet is enabled and visible. doRender skips frames
 * until both arrays exist. Each frame it derives a fall speed and rotation from wind speed,
 * advances an elapsed-time counter and passes one phase value to the shader. An offset is adjusted
 * whenever speed changes, so the phase stays continuous.
 */
package precipitation

import app.common.App
import app.common.DebugFlags
import app.common.Task2
import app.diagnostics.CrashReporter
import app.gl.GlFunctions
import gl.Geometry
import app.gl.ShaderProgram
import app.state.Devices
import android.opengl.GLES20
import random.RandomSource
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.thread.ThreadBoundCall
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.sqrt

class RainSheet (texture: MpTexture) : SheetBase(texture) {
	private var elapsed = 0L
	/**
	 * Accumulated correction subtracted from elapsed*speed so the phase does not jump when speed
	 * changes.
	 */
	private var offset = 0f
	private var lastSpeed = 0f
	private var lastTime = 0L

	private var vertices: FloatArray? = null
	private var indices: ShortArray? = null

	private val batch = Geometry()
	private var batchIndices: ShortArray? = null
	private val ticker = ThreadBoundCall(object : Task2 {
		override fun run() {
			if (!isEnabled || !isVisible) {
				return
			}
			buildBuffers()
		}
	}, "RainSheet")

	init {
		// Each vertex carries eight floats in attribute groups of 2, 2, 1, 1, 1 and 1: position,
		// texture coordinates, offset, s, h and scale, matching vertexStride in buildBuffers.
		dpiScale = Devices.dpi / 160f
		batch.attribSizes.add(2)
		batch.attribSizes.add(2)
		batch.attribSizes.add(1)
		batch.attribSizes.add(1)
		batch.attribSizes.add(1)
		batch.attribSizes.add(1)
	}

	private fun createProgramAndUpload() {
		shader = renderer.shaderManager.acquire(renderer, "shaders/rain_sheet.glsl")
	}

	/**
	 * Uses the diagonal for both sides of the particle field. Returns early while buffers exist,
	 * so a rebuild needs onRefresh to clear them first.
	 */
	private fun buildBuffers() {
		val diagonal = diagonal
		if (diagonal == 0) return
		if (vertices != null && indices != null) return

		val rainTextureWidth = 3f

		val width = diagonal.toFloat()
		val height = diagonal.toFloat()

		// number of particles, reduced for high-density screens
		var n = (ceil((width * height * 0.001f * 3 * 2 * density).toDouble()) / (dpiScale * dpiScale)).toInt()
		// Example: a diagonal of 1000 at density 1 and dpiScale 2 gives ceil(1000*1000*0.001*6) =
		// 6000, divided by 4, which is 1500 particles. Counts above 50000 are reported and capped
		// before the 16-bit cap below.
		if (n > 50000) {
			CrashReporter.shared.setFloatKey("width", width)
			CrashReporter.shared.setFloatKey("height", height)
			CrashReporter.shared.setFloatKey("myDpiScale", dpiScale)
			CrashReporter.shared.setFloatKey("myDensity", density)
			CrashReporter.shared.setIntKey("n", n)
			CrashReporter.shared.recordException(IllegalStateException("Too many rain particles"))
			n = 50000
		}
		// 16-bit indices address at most 65536 vertices, 4 per particle
		if (n > 65536 / 4) n = 65536 / 4


		// With dpiScale 1, a drop is about 1.67 wide and 23.3 tall, centred horizontally on x with
		// y running from 0 to particleHeight.
		val particleWidth = 5 * dpiScale / rainTextureWidth
		val particleHeight = 70 * dpiScale / rainTextureWidth
		val offsetX = -particleWidth / 2f
		val offsetY = 0f

		val c00 = PointF2(offsetX, offsetY)
		val c10 = PointF2(offsetX + particleWidth, offsetY)
		val c01 = PointF2(offsetX, offsetY + particleHeight)
		val c11 = PointF2(offsetX + particleWidth, offsetY + particleHeight)

		// With dpiScale 1, baseX is 1, the next power of two is 1, and px is 1, so u spans 0 to 1
		// across each drop.
		val baseX = (particleWidth * 1f).toInt()
		val nextPowerOfTwo = findNextPowerOfTwo(baseX)
		val px = baseX.toFloat() / nextPowerOfTwo / 1f

		val vertexCount = n * 4
		val vertexStride = 8
		val totaloFloats = vertexCount * vertexStride

		try {
			val vertices = FloatArray(totaloFloats)
			var j = 0
			var i = 0
			while (i < n) {
				val r = RandomSource.nextFloat()
				val u0 = px * 0f
				val u1 = u0 + px
				val x = RandomSource.nextFloat() * width - width / 2f
				// Speed ranges from 2 to 4. Example: with h = 1023 and speed 2, s =
				// 1/(1000*1023/2), about 1/511500.
				val speed = 2f + 2f * r
				val h = height + particleHeight
				// height / time for whole height of sky, convert ms -> s
				val s = 1f / (1000f * h / speed)
				val offset = RandomSource.nextFloat()
				val scale = (0.75 + 0.25 * RandomSource.nextFloat()).toFloat()
				// The first two corners get v 0 and half scale, and the last two get v 1 and full
				// scale. All four share the particle's offset, s and h.
				vertices[j++] = x + c00.x
				vertices[j++] = 0f + c00.y
				vertices[j++] = u0
				vertices[j++] = 0f
				vertices[j++] = offset
				vertices[j++] = s
				vertices[j++] = h
				vertices[j++] = 0.5f * scale
				vertices[j++] = x + c10.x
				vertices[j++] = 0f + c10.y
				vertices[j++] = u1
				vertices[j++] = 0f
				vertices[j++] = offset
				vertices[j++] = s
				vertices[j++] = h
				vertices[j++] = 0.5f * scale
				vertices[j++] = x + c01.x
				vertices[j++] = 0f + c01.y
				vertices[j++] = u0
				vertices[j++] = 1f
				vertices[j++] = offset
				vertices[j++] = s
				vertices[j++] = h
				vertices[j++] = scale
				vertices[j++] = x + c11.x
				vertices[j++] = 0f + c11.y
				vertices[j++] = u1
				vertices[j++] = 1f
				vertices[j++] = offset
				vertices[j++] = s
				vertices[j++] = h
				vertices[j++] = scale
				i++
			}

			// create the indices
			val indices = ShortArray(n * 6)
			// Each quad is two triangles, (0,1,2) and (1,3,2), over its four vertices. Values past
			// 32767 wrap negative as Short but read as the intended unsigned index under
			// GL_UNSIGNED_SHORT.
			var count: Short = 0
			var particle = 0
			var k = 0
			while (particle < n) {
				indices[k++] = count
				indices[k++] = (count + 1).toShort()
				indices[k++] = (count + 2).toShort()
				indices[k++] = (count + 1).toShort()
				indices[k++] = (count + 3).toShort()
				indices[k++] = (count + 2).toShort()
				particle++
				count = (count + 4).toShort()
			}

			this.indices = indices
			this.vertices = vertices
		} catch (e: Exception) {
			// Records the particle count before rethrowing, for example when allocating the arrays
			// fails.
			CrashReporter.shared.setLongKey("n", n.toLong())
			throw e
		}
	}

	/**
	 * Clearing both arrays stops doRender from drawing and lets buildBuffers run again on the next
	 * ticker call.
	 */
	override fun onRefresh() {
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
		// Seeds lastTime so the first frame's dt is measured from initialization.
		lastTime = (App.timeMs() / DebugFlags.timeSpeed).toLong()
		createProgramAndUpload()
		onRefresh()
	}

	override fun doRender(transform: FloatArray) {
		if (!isVisible) return
		val vertices = vertices ?: return
		val indices = indices ?: return

		if (!texture.hasGlTexture()) {
			return
		}

		texture.addRenderCount(0)

		val shader: ShaderProgram = shader ?: throw IllegalStateException("Required value was null.".toString())
		shader.bind()

		shader.setMatrix3("uMVMatrix", transform, 1)

		val glf = GlFunctions.instance
		glf.activeTexture(glf.texture0())
		glf.blendFunc(glf.srcAlpha(), glf.oneMinusSrcAlpha())

		// Example: wind 0 at dpiScale 1 gives x 0, y about 303.3, speed 303.3 and rotation 0.
		// Positive wind gives a negative angle.
		val ws = windSpeed
		val windX = ws * 70f
		val windY = 910f

		val x = windX * dpiScale / 3f
		val y = windY * dpiScale / 3f

		val speed = sqrt((x * x + y * y).toDouble()).toFloat()

		val dir = atan2((-x).toDouble(), y.toDouble()).toFloat()

		// apply rotation of the particle system
		rotation = dir

		// calculate time interval
		var current = (App.timeMs() / DebugFlags.timeSpeed).toLong()
		// While paused, dt is zero, so elapsed holds and the phase only moves if speed changes.
		if (!isPlay) current = lastTime

		val dt = (current - lastTime).toInt()
		lastTime = current
		// add time to elapsed
		if (elapsed < 0) elapsed = 0
		elapsed += dt.toLong()
		// Elapsed is in milliseconds and restarts at 0 once it passes 268435455.
		if (elapsed > 268435455L) elapsed = 0 // 2^28 - 1
		val prevSpeed = lastSpeed
		// Example: at elapsed 1000, a speed change from 300 to 310 adds 10000 to offset.
		// elapsed*speed - offset then equals 300000 minus the old offset, the same value as before
		// the change.
		if (prevSpeed != speed) {
			lastSpeed = speed
			offset += elapsed * (speed - prevSpeed)
		}
		shader.setFloat("uData", elapsed * speed - offset)

		shader.setFloat("uAlpha", getAlpha())
		// Indices are handed to the batch only when a new array was built, compared by identity.
		if (batchIndices !== indices) {
			batch.setIndices(indices)
			batchIndices = indices
		}
		batch.draw(vertices, null, GLES20.GL_UNSIGNED_SHORT, indices.size)
	}

	/**
	 * Runs when the sheet becomes visible, so buffers the ticker skipped while the sheet was
	 * hidden get built.
	 */
	override fun onInvalidate() {
		ticker.reschedule()
	}

}
