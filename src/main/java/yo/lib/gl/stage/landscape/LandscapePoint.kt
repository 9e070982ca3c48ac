/*
 * Holds a landscape position whose x, y, z and scale all start as NaN. The companion factories set
 * only the axes they are given, so xz leaves y and scale NaN, and xyz leaves scale NaN.
 */
package yo.lib.gl.stage.landscape

class LandscapePoint {
    @JvmField
    var x = Float.NaN
    @JvmField
    var y = Float.NaN
    @JvmField
    var z = Float.NaN
    var scale = Float.NaN

    companion object {
        @JvmStatic
        fun xz(x: Float, z: Float): LandscapePoint {
            val p = LandscapePoint()
            p.x = x
            p.z = z
            return p
        }

        @JvmStatic
        fun xyz(x: Float, y: Float, z: Float): LandscapePoint {
            val p = LandscapePoint()
            p.x = x
            p.y = y
            p.z = z
            return p
        }
    }
}
