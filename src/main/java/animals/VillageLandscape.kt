package animals

import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The summer village's life layer: one part holding the pond, ground, fences, building, trees and
 * balloons (and the creatures walking among them), so all of them share its parallax distance.
 */
class VillageLandscape(name: String) : LandscapePart(name)
