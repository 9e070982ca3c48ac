/*
 * A place on the town's road network: the road, an optional lane, a direction, an anchor, and a
 * coordinate that is x on a Street or z on an Avenue. resolvePosition reduces this to one number
 * along the road, and subclasses can override reserve, release and createEnterScript, which do
 * nothing or return null here.
 */
package yo.lib.gl.town.street

import rs.lib.mp.script.Script

import yo.lib.gl.town.man.Man

open class StreetLocation {
    @JvmField
    var id: String? = null
    @JvmField
    var road: Road? = null
    var lane: StreetLane? = null

    @JvmName("setLaneValue")
    fun setLane(value: StreetLane?) {
        lane = value
    }

    /**
     * Лево или право движение
     */
    @JvmField
    var direction = 0

    var bigThreat = false

    /**
     * -1 - ничего, 1 - начало улицы или авеню, 2  - конец
     */
    var anchor = -1

    // Координата относительного центра поля дорог
    @JvmField
    var x = Float.NaN // if street

    @JvmField
    var z = Float.NaN // if avenue

    var y = Float.NaN // if ground level

    open fun reserve() {
    }

    open fun release() {
    }

    /**
     * For a Street, anchor 1 or 2 picks the street's x1 or x2 end, and any other anchor gives x; a
     * non-Street road, or a null road, gives z. For example, a Street location with anchor 2
     * returns x2 whatever x holds.
     */
    fun resolvePosition(): Float {
        val r = this.road
        if (r is Street) {
            if (this.anchor == 1) {
                return r!!.x1
            }
            if (this.anchor == 2) {
                return r!!.x2
            }
            return this.x
        }
        return this.z
    }

    /**
     * Gives an empty string when the road is null or is neither a Street nor an Avenue.
     */
    override fun toString(): String {
        var s = ""
        val r = this.road
        if (r is Street) {
            s += "street, id=" + r!!.id
            s += ", x=" + this.x
            s += ", anchor=" + this.anchor
            s += ", direction=" + this.direction
        } else if (r is Avenue) {
            s += "avenue, id=" + r!!.id
            s += ", z=" + this.z
            s += ", anchor=" + this.anchor
            s += ", direction=" + this.direction
        }
        return s
    }

    open fun createEnterScript(man: Man): Script? {
        return null
    }

    companion object {
        const val ID_START = 1
        const val ID_END = 2


        /**
         * Only id and x are set; road stays null, so resolvePosition on this result returns z,
         * which is NaN.
         */
        fun poi(id: String?, x: Float): StreetLocation {
            var result = StreetLocation()
            result.id = id
            result.x = x
            return result
        }
    }

}
