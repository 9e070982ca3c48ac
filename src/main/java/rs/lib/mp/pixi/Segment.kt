package rs.lib.mp.pixi

import kotlin.math.sqrt

/**
 * A line from topLeft to bottomRight, drawn as a quad of the given thickness centred on it.
 */
class Segment : ColorQuad() {
    inner class End {
        var x = 0f
            private set
        var y = 0f
            private set

        fun x(value: Float) {
            x = value
            updateVertices()
        }

        fun y(value: Float) {
            y = value
            updateVertices()
        }
    }

    val topLeft = End()
    val bottomRight = End()
    private var thickness = 1f

    init {
        updateVertices()
    }

    fun setThickness(value: Float) {
        thickness = value
        updateVertices()
    }

    private fun updateVertices() {
        // Uninitialized while ColorQuad's constructor runs, before this class's fields exist.
        @Suppress("SENSELESS_COMPARISON")
        if (topLeft == null || bottomRight == null) return
        val dx = bottomRight.x - topLeft.x
        val dy = bottomRight.y - topLeft.y
        val length = sqrt(dx * dx + dy * dy)
        // The normal of the line scaled to half the thickness; a zero-length line gets a
        // horizontal one.
        val half = thickness / 2
        val nx = if (length == 0f) 0f else -dy / length * half
        val ny = if (length == 0f) half else dx / length * half
        setVertex(0, topLeft.x + nx, topLeft.y + ny)
        setVertex(1, bottomRight.x + nx, bottomRight.y + ny)
        setVertex(2, bottomRight.x - nx, bottomRight.y - ny)
        setVertex(3, topLeft.x - nx, topLeft.y - ny)
    }
}
