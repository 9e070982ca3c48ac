/*
 * Sea life using launch animation mode 5, timed by info.index, with a duck sound played on touch.
 */
package app.landscape.ocean

import ocean.OceanLandscape2
import app.landscape.ocean.BaseSeaLife.Companion.Info

class DuckVessel : BaseSeaLife {
    constructor(oceanLife: OceanLandscape2, symbolName: String, info: Info) : super(oceanLife, symbolName, info) {
        this.setMode(5)
        soundName = "yolib/duck-08"
    }
}
