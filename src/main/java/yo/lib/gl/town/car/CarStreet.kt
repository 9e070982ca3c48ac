/*
 * Street holding an array of lanes; if the constructor gets null, lanes stays uninitialised until
 * it is assigned.
 */
package yo.lib.gl.town.car

import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLane

class CarStreet(x: Float, y: Float, width: Float, height: Float, lanes: Array<StreetLane>?) : Street(x, y, width, height) {

    lateinit var lanes: Array<StreetLane>

    init {
        if (lanes != null) {
            this.lanes = lanes
        }
    }
}
