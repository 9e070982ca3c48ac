/*
 * Wraps a polygon given as a flat array of interleaved x, y coordinates. It answers point
 * containment through PolygonUtils and lazily computes a bounding Rect2 over the vertices.
 */
package app.polygon

import rs.lib.mp.pixi.Rect2

class Polygon(private val coords: DoubleArray) {
    // Computed on first access from the (x, y) pairs in coords.
    var bounds: Rect2? = null
        get() {
            var r = field
            if (r == null) {
                // Size divided by two and truncated counts whole pairs, so a trailing odd value is
                // skipped. With an empty array r stays null, nothing is cached, and each access
                // scans again.
                for (i in 0 until (coords.size / 2f).toInt()) {
                    val x = coords[2 * i]
                    val y = coords[2 * i + 1]
                    if (r == null) {
                        // The first vertex gives a zero-size rect, which is cached at once and
                        // then grown in place. For (2,3) then (0,5): left moves to 0 and width to
                        // 2, and height grows to 2, giving left 0, top 3, width 2, height 2.
                        r = Rect2(x.toFloat(), y.toFloat(), 0f, 0f)
                        field = r
                    } else {
                        if (x < r.left) {
                            r.width = (r.width + r.left - x).toFloat()
                            r.left = x.toFloat()
                        }
                        if (y < r.top) {
                            r.height = (r.height + r.top - y).toFloat()
                            r.top = y.toFloat()
                        }
                        if (x > r.left + r.width) {
                            r.width = (x - r.left).toFloat()
                        }
                        if (y > r.top + r.height) {
                            r.height = (y - r.top).toFloat()
                        }
                    }
                }
            }
            // Every later access returns the same mutable Rect2 instance.
            return r
        }
        private set(value) {
            field = value
        }

    fun contains(x: Double, y: Double): Boolean {
        return PolygonUtils.contains(x, y, coords)
    }
}
