/*
 * Creature actor holding the walk animation name and speed that WalkingController reads when it
 * starts.
 */
package creature

import yo.lib.mp.gl.landscape.core.LandscapeView

open class WalkingCreatureActor(landscapeView: LandscapeView, bodyCon: CreatureBody) : CreatureActor(landscapeView, bodyCon) {
    /**
     * Must be assigned before WalkingController starts, or reading it throws.
     */
    lateinit var walkAnimationName: String
    var speed = Float.NaN
}
