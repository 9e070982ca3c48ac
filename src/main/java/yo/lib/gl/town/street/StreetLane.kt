/*
 * Describes a lane by its direction and depth range, its street and optional points of interest. A
 * NaN z2 defaults to z1.
 */
package yo.lib.gl.town.street

class StreetLane @JvmOverloads constructor(var direction: Int,
                                           var z1: Float, z2: Float = Float.NaN) {
    @JvmField
    var pois: List<StreetLocation>? = null
    var z2 = z2
    lateinit var street:Street

    init {
        if (z2.isNaN()) {
            this.z2 = z1
        }
    }
}
