package vessel

import app.landscape.ocean.BaseSeaLife
import app.landscape.ocean.BaseSeaLife.Companion.Info
import ocean.OceanLandscape2

/**
 * The yellow submarine, shown on the "yellowSubmarine" special event.
 */
class YellowSubmarineLife(oceanLife: OceanLandscape2, symbolName: String, info: Info) : BaseSeaLife(oceanLife, symbolName, info)
