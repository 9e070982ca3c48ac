/*
 * Draws a single rectangle as a four-vertex triangle strip through a Geometry batch, with each
 * vertex carrying a position and then texture coordinates. flush disposes the batch.
 */
package app.gl

import gl.Geometry
import rs.lib.mp.pixi.Rect2

open class ScreenQuad {
	private val vertexCount = 4
	private val batch = Geometry()

	init {
		// Two attributes per vertex: position and texture coordinates, two floats each
		batch.attribSizes.add(2)
		batch.attribSizes.add(2)
	}

	fun flush() {
		batch.dispose()
	}

	fun drawRect(x: Float, y: Float, width: Float, height: Float) =
		fillVertices(Rect2(x, y, width, height), Rect2(0f, 0f, 1f, 1f))

	/**
	 * Vertex order is left-top, right-top, left-bottom, right-bottom, which a strip turns into two
	 * triangles. drawRect(-1f, -1f, 2f, 2f) spans −1 to 1 with texture coordinates 0 to 1.
	 */
	fun fillVertices(transform: Rect2, texTransform: Rect2) {
		val vertices = floatArrayOf(
			transform.left, transform.top, texTransform.left, texTransform.top,
			transform.getRight(), transform.top, texTransform.getRight(), texTransform.top,
			transform.left, transform.getBottom(), texTransform.left, texTransform.getBottom(),
			transform.getRight(), transform.getBottom(), texTransform.getRight(), texTransform.getBottom())
		batch.draw(vertices, null, GlFunctions.getIndexType(), vertexCount, GlFunctions.triangleStrip())
	}

	/**
	 * Draws the quad over [transform] with texture coordinates [texTransform].
	 */
	fun drawRect(transform: Rect2, texTransform: Rect2) = fillVertices(transform, texTransform)
}
