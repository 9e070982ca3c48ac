package yo.lib.mp.gl.landscape.core

/**
 * The layer of a landscape view that holds the land: the parts of the landscape drawn in front
 * of the sky.
 */
class LandLayer : LandscapePart("land")
