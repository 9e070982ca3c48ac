package app.landscape.buildings

import yo.lib.mp.gl.landscape.parts.SnowGroundPart

/**
 * The lounge's postbox: a prop of the street art at the given distance, lit and tinted like the
 * ground around it.
 */
class PostboxPart(name: String, distance: Float) : SnowGroundPart(name, distance)
