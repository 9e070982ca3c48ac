/*
 * Runs a GPU particle simulation in which each particle's state is kept in a square size × size
 * framebuffer with two color attachments. Shaders for the three stages come from loadShader, and
 * loading UPDATE also loads INIT from the same file with an extra INIT macro. update swaps the
 * attachments and draws a full-target quad, using INIT until render has drawn once and UPDATE
 * after that. render draws one instanced quad per particle. Both do nothing until the device is
 * supported, enable has been called and all three shaders are linked.
 */
package app.gl

import color.ColorTransformUtil
import app.common.DebugFlags
import app.common.Log2
import app.state.Devices
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpPixiRenderer

class ParticleSystem (private val renderer: MpPixiRenderer) {
	/**
	 * Each value indexes the shaders array; NUM is a count (3) that sizes that array and is not a
	 * stage.
	 */
	enum class ShaderStage(private val value: Int) {
		INIT(0),
		UPDATE(1),
		RENDER(2),
		NUM(3);
		fun getValue() = value
	}

	private var textureTask: MpBitmapTextureLoadTask? = null
	private var activeTexture = 0
	private var enabled = false
	/**
	 * Stays false until render draws. update reads it to pick the INIT or UPDATE shader, and
	 * setSize and loadShader(UPDATE) reset it so the state is built again.
	 */
	private var rendered = false
	/**
	 * Must be set before the first render, which uploads it as one 3×3 matrix; reading it earlier
	 * throws UninitializedPropertyAccessException.
	 */
	lateinit var transform: FloatArray
	private val shaders = arrayOfNulls<ShaderProgram>(ShaderStage.NUM.getValue())
	/**
	 * Side of the state texture in texels; with divisor 1 the default gives 128 × 128 = 16384
	 * particles.
	 */
	private var size = 128
	private val angles = Vector2(0f, 1.5707964f)
	private val quad = ScreenQuad()
	@get:JvmName("colorMatrixValue") @set:JvmName("assignColorMatrix")
	var colorMatrix = ColorTransformUtil.create()
	var opacity = 1f
	/**
	 * Infinity means no countdown. Any finite value is reduced by timeY on each update.
	 */
	private var lifetime = Float.POSITIVE_INFINITY
	private var emitScale = 1f
	private var fadeScale = 1f
	@set:JvmName("assignGlowScale")
	var glowScale = 1f
	private var pixelScale = 1f
	/**
	 * Used in integer division, so 128 × 128 / 3 = 5461; a value of 0 makes getParticleCount throw
	 * ArithmeticException.
	 */
	private var divisor = 1
	/**
	 * Only created in init on supported devices, so each method that uses it checks isSupported
	 * first.
	 */
	private lateinit var framebuffer: FrameBuffer
	private var vertexBuffer = 0
	private var vertexArray = 0

	init {
		if (isSupported()) {
			GlFunctions.checkGlError("Particles.init")
			// Creating GL objects needs the current GL context, so this must run on the render
			// thread.
			renderer.assertRenderThread("Particles.init")
			framebuffer = FrameBuffer(renderer, size, size)
			framebuffer.createColorAttachment(0, 4, 1, 1)
			framebuffer.createColorAttachment(1, 4, 1, 1)
			framebuffer.clear()
			framebuffer.assertFramebuffer()
			if (DebugFlags.isDebug) framebuffer.checkStatus("Particles.init")
			framebuffer.unbind()
			// Quad corners, each as x, y, u, v
			val attributes = floatArrayOf(-0.5f, -0.5f, 0f, 0f, -0.5f, 0.5f, 0f, 1f, 0.5f, -0.5f, 1f, 0f,
				0.5f, 0.5f, 1f, 1f)
			var ids = intArrayOf(0)
			with(GlFunctions.instance) {
				genBuffers(1, ids)
				vertexBuffer = ids[0]
				bindBuffer(arrayBuffer(), vertexBuffer)
				// 64 bytes are 16 floats × 4 bytes, which is four corners of x, y, u, v.
				bufferDataF(arrayBuffer(), 64L, attributes, staticDraw())
				bindBuffer(arrayBuffer(), 0)
				genVertexArrays(1, ids)
				vertexArray = ids[0]
				bindVertexArray(vertexArray)
				bindBuffer(arrayBuffer(), vertexBuffer)
				// The stride is 16 bytes, one corner. Attribute 1 starts 8 bytes in, after x and
				// y.
				vertexAttribPointer(0, 2, floatType(), false, 16, 0)
				vertexAttribPointer(1, 2, floatType(), false, 16, 8)
				bindBuffer(arrayBuffer(), 0)
				bindVertexArray(0)
				if (isVertexArray(vertexArray) == false) Log2.error("Wrong VAO id")
				if (isBuffer(vertexBuffer) == false) Log2.error("Wrong VBO id")
			}
		}
	}

	fun dispose() {
		if (isSupported() == false) return
		for (shader in shaders) renderer.shaderManager.release(
			shader
		)
		textureTask?.dispose()
		framebuffer.release()
		quad.flush()
		with(GlFunctions.instance) {
			deleteVertexArrays(1, intArrayOf(vertexArray))
			deleteBuffers(1, intArrayOf(vertexBuffer))
		}
		vertexBuffer = 0
		vertexArray = 0
	}

	fun getShader(type: ShaderStage) = shaders[type.getValue()]
	fun isReady() = shaders[ShaderStage.INIT.getValue()]?.isLinked() == true &&
		shaders[ShaderStage.UPDATE.getValue()]?.isLinked() == true &&
		shaders[ShaderStage.RENDER.getValue()]?.isLinked() == true
	/**
	 * && binds tighter than ||, so iOS passes with no other check, while Android also needs SDK 18
	 * or higher and half-float support.
	 */
	fun isSupported() = Devices.isIos() ||
		Devices.isAndroid() &&
		Devices.getSdkVersion() >= 18 &&
		renderer.isHalfFloatSupported()
	fun isEnabled() = enabled
	fun isRendered() = rendered
	fun enable() { enabled = true }

	fun getParticleCount() = size * size / divisor

	fun render() {
		if (isSupported() && enabled && isReady()) {
			val shader = checkNotNull(getShader(ShaderStage.RENDER))
			// Packs size, emitScale and pixelScale into the "size" uniform. The fourth slot is 0
			// here, while update puts fadeScale there.
			val sceneContext = Mat4(size.toFloat(), emitScale, pixelScale, 0f)
			shader.bind()
			shader.setMatrix3("transform", transform, 1)
			shader.setVec4Array("size", sceneContext.values, 1)
			// The first four color-matrix entries scale the color, with alpha also scaled by
			// opacity (entry 1 at opacity 0.5 becomes 0.5). Entries 4 to 7 are added.
			shader.setVec4Array("ct_mul", floatArrayOf(colorMatrix[0], colorMatrix[1],
				colorMatrix[2], colorMatrix[3] * opacity), 1)
			shader.setVec4Array("ct_add", floatArrayOf(colorMatrix[4], colorMatrix[5],
				colorMatrix[6], colorMatrix[7]), 1)
			framebuffer.getAttachment(0)?.addRenderCount(0)
			textureTask?.texture?.addRenderCount(1)
			with(GlFunctions.instance) {
				activeTexture(activeTexture)
				bindVertexArray(vertexArray)
				enableVertexAttribArray(0)
				enableVertexAttribArray(1)
				// Each instance is a 4-vertex triangle strip, which makes one quad, and there is
				// one instance per particle.
				drawArraysInstanced(triangleStrip(), 0, 4, getParticleCount())
				disableVertexAttribArray(1)
				bindVertexArray(0)
				activeTexture(3)
			}
			rendered = true
		}
	}

	fun getColorMatrix() = colorMatrix

	fun setColorMatrixValues(values: FloatArray) { colorMatrix = values }

	fun loadShader(type: ShaderStage, path: String, macros: Set<String>) {
		if (isSupported() == false) return
		// The old program is released only after its replacement has been acquired.
		val old = shaders[type.getValue()]
		shaders[type.getValue()] = renderer.shaderManager.acquire(renderer, path,
			macros
		)
		renderer.shaderManager.release(old)
		if (type === ShaderStage.UPDATE) {
			// The caller's set is copied, so adding INIT does not change it.
			val macrosUpd = macros.toMutableSet()
			macrosUpd.add("INIT")
			loadShader(ShaderStage.INIT, path, macrosUpd)
			// This makes the next update run the new INIT shader before it runs UPDATE.
			rendered = false
		}
	}

	fun loadTexture(path: String, flags: Int) {
		if (isSupported() == false) return
		textureTask = renderer.textureManager.loadTextureWith(renderer, path, flags)
	}

	fun setSize(value: Int) {
		if (isSupported() == false) return
		rendered = false
		size = value
		// Resizing drops the state layout, so rendered is reset and the next update initializes it
		// again.
		framebuffer.resize(size, size)
	}

	fun setRotation(x: Float, y: Float) {
		angles.x = x * 0.017453292f
		// Input is in degrees, and y is also halved: setRotation(90f, 90f) gives x ≈ 1.5708 and y
		// ≈ 0.7854.
		angles.y = y * 0.017453292f * 0.5f
	}

	fun setDivisor(value: Int) { divisor = value }

	fun setLifetime(value: Float) { lifetime = value }

	fun setEmitScale(value: Float) { emitScale = value }

	fun setFadeScale(value: Float) { fadeScale = value }

	fun setGlowScale(value: Float) { glowScale = value }

	fun setPixelScale(value: Float) { pixelScale = value }

	/** The same as [opacity]. */
	var alpha: Float
		get() = opacity
		set(value) { opacity = value }

	/** The emit angles in degrees (see [setRotation]). */
	fun setAngleRange(min: Float, max: Float) = setRotation(min, max)

	/** The rate particles are emitted at (see [setFadeScale]). */
	fun setEmitRate(value: Float) = setFadeScale(value)

	fun update(timeX: Float, timeY: Float) {
		if (isSupported() && enabled && isReady()) {
			val shader = if (rendered) getShader(ShaderStage.UPDATE) ?: return
				else getShader(ShaderStage.INIT) ?: return
			// With a 10f lifetime and timeY of 4f, three updates take it to −2f. From that point
			// params1.x is 0.
			if (lifetime != Float.POSITIVE_INFINITY) lifetime -= timeY
			val sceneContext = Mat4(size.toFloat(), emitScale, pixelScale, fadeScale)
			val params1 = Mat4(if (lifetime > 0) 1f else 0f, angles.x, angles.y,
				glowScale)
			val timeEx = Mat4(timeX, timeY, 0f, 0f)
			// The particle state is kept in two attachments that are swapped on every update
			framebuffer.swapAttachments(0, 1)
			framebuffer.bind(true)
			shader.bind()
			shader.setVec4Array("size", sceneContext.values, 1)
			shader.setVec4Array("params1", params1.values, 1)
			// Only the UPDATE shader gets time_ex. The INIT pass sends only size and params1.
			if (rendered) {
				shader.setVec4Array("time_ex", timeEx.values, 1)

			}
			framebuffer.getAttachment(1)?.addRenderCount(0)
			GlFunctions.instance.activeTexture(3)
			// A rect from −1 to 1 in both axes covers all of clip space, so the shader runs for
			// every state texel.
			quad.drawRect(-1f, -1f, 2f, 2f)
			framebuffer.unbind()
		}
	}
}
