package yo.lib.mp.gl.skeleton.spine

import creature.CreatureBody
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.spine.SpineObject

/**
 * A creature's body drawn by a Spine skeleton: the actor's animations go to the skeleton's
 * tracks, and its hit rect is the skeleton's bounds.
 */
open class SpineBodyController(val spineObject: SpineObject) : CreatureBody(spineObject) {
    override val hitRect: Rect2
        get() = spineObject.getBounds(0)

    override fun setAnimation(index: Int, name: String, loop: Boolean, reverse: Boolean, speed: Float, progress: Float) {
        val entry = spineObject.setAnimation(index, name, loop, false, speed)
        entry.setReverse(reverse)
    }

    override fun setPlay(play: Boolean) {
        spineObject.isPlaying = play
    }

    /**
     * Makes [name] the body's animation, looped on track 0.
     */
    override fun setAnimationName(name: String) {
        spineObject.setAnimation(0, name, true, false)
    }

    override fun onDispose() {
        spineObject.dispose()
    }
}
