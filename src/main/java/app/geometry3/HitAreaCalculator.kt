package app.geometry3

object HitAreaCalculator {
    // Centers a hit area of at least 30dp on each side over the display object.
    fun computeBounds(dob: rs.lib.mp.pixi.DisplayObject): rs.lib.mp.pixi.Rect2 {
        val size = rs.lib.mp.pixi.PointF2()
        rs.lib.mp.pixi.DisplayUtils.measureSize(dob, size)
        val minWidthDp = 30f
        val minWidthPx = size.x.coerceAtLeast(app.state.Devices.getDensity() * minWidthDp)
        val minHeightPx = size.y.coerceAtLeast(app.state.Devices.getDensity() * minWidthDp)
        // With density 2 and a 20x20 px object, both sides become 60 px and the rect starts at
        // (-20, -20), centred on the object.
        return rs.lib.mp.pixi.Rect2(size.x / 2f - minWidthPx / 2f, size.y / 2f - minHeightPx / 2f, minWidthPx, minHeightPx)
    }
}
