package yo.lib.mp.gl.skeleton.spine

import rs.lib.mp.spine.SpineObject

/**
 * A Spine body that plays one animation of its own, looped on track 0, until a script sets
 * another: the village's creatures start with their walk or idle loop this way.
 */
class SpineAnimator(spineObject: SpineObject) : SpineBodyController(spineObject) {
    fun setDefaultAnimation(name: String) {
        setAnimationName(name)
    }

    fun setAnimation(name: String) {
        setAnimationName(name)
    }
}
