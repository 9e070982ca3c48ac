package vessel

import app.landscape.ocean.BaseSeaLife
import app.landscape.ocean.BaseSeaLife.Companion.Info
import ocean.OceanLandscape2

/**
 * A warship or a submarine crossing the ocean.
 */
class WarShipLife(oceanLife: OceanLandscape2, symbolName: String, info: Info) : BaseSeaLife(oceanLife, symbolName, info)
