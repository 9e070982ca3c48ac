package app.gl

import rs.lib.mp.pixi.Rect2

open class ScreenQuad {
	private val vertexCount = 4
	private val batch = VertexBuffer()

	init {
		// Two attributes per vertex: position and texture coordinates, two floats each
		batch.attributeSizes.add(2)
		batch.attributeSizes.add(2)
	}

	fun flush() {
		batch.release()
	}

	fun drawRect(x: Float, y: Float, width: Float, height: Float) =
		fillVertices(Rect2(x, y, width, height), Rect2(0f, 0f, 1f, 1f))

	fun fillVertices(transform: Rect2, texTransform: Rect2) {
		// Vertices are in triangle strip order: top-left, top-right, bottom-left, bottom-right.
		val vertices = floatArrayOf(
			transform.left, transform.top, texTransform.left, texTransform.top,
			transform.right, transform.top, texTransform.right, texTransform.top,
			transform.left, transform.bottom, texTransform.left, texTransform.bottom,
			transform.right, transform.bottom, texTransform.right, texTransform.bottom)
		batch.upload(vertices, vertexCount)
	}
}
