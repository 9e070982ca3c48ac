package landscape.parts2

import yo.lib.mp.gl.landscape.parts.SnowGroundPart

/**
 * The third of the mountain ranges (mountain3_mc), a snow ground part at its own parallax distance.
 */
class Mountain3Part(name: String, distance: Float) : SnowGroundPart(name, distance)
