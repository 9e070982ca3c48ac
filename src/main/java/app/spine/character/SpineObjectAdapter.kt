/*
 * Adapts a SpineObject to CreatureBody, forwarding play, animation and disposal to it. Its hit
 * rect comes from the object's current bounds or, once a hit-rect animation name is set, from a
 * pose measured on demand.
 */
package app.spine.character

import creature.CreatureBody
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.spine.SpineObject

class SpineObjectAdapter(private val spineObject: SpineObject) : CreatureBody(spineObject) {
    private var animationName: String? = null

    /**
     * With a name set, that animation is put on track 0, applied by a zero-time update, measured,
     * and track 0 is cleared, so whatever track 0 played before is gone afterwards.
     */
    override val hitRect: Rect2 get() {
        val name = animationName ?: return spineObject.getBounds(1)
        val state = spineObject.state
        state.setAnimation(0, name, true)
        spineObject.update(0f)
        val bounds = spineObject.getBounds(0)
        spineObject.state.clearTrack(0)
        return bounds
    }

    override fun setAnimation(
        track: Int,
        name: String,
        rewind: Boolean,
        repeat: Boolean,
        speed: Float,
        mixDuration: Float
    ) {
        spineObject.setAnimation(track, name, true, repeat, speed, mixDuration)
    }

    override fun onDispose() {
        spineObject.dispose()
    }

    override fun setPlay(play: Boolean) {
        spineObject.isPlaying = play
    }

    /**
     * Hit-rect animation is set through setHitRectAnimationName instead.
     */
    override fun setAnimationName(id: String) {
        // nothing to do for spine objects
    }

    fun getSpineObject(): SpineObject {
        return spineObject
    }

    fun setHitRectAnimationName(name: String?) {
        animationName = name
    }
}
