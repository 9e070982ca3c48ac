package landscape

import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A tower of the city skyline (tvTower_mc, radioTower_mc), lit as a part at its place in the city's
 * art. Its own code is not among the files: it does nothing beyond being a part of the tree.
 */
class CalendarDate(path: String) : LandscapePart(path)
