package animals

import creature.WalkingCreatureActor
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The summer village's life layer: one part holding the pond, ground, fences, building, trees and
 * balloons (and the creatures walking among them), so all of them share its parallax distance.
 */
class VillageLandscape(name: String) : LandscapePart(name) {
    /** The creature the village's controls act on (the grandpa once loaded). */
    var currentActor: WalkingCreatureActor? = null

    var dogActor: WalkingCreatureActor? = null

    /** The last skeleton a plain spine load brought in. */
    var spineObject: SpineObject? = null
}
