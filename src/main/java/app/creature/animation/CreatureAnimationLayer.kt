/*
 * Wraps a library creature body so it can act as a CreatureBody: animation and play requests are
 * forwarded to it, and loop completions of its "Profile" armature are relayed through this layer's
 * events. The loop listener moves to the new armature on each reselection and is removed in
 * onDispose.
 */
package app.creature.animation

import creature.CreatureBody
import dragonBones.Armature
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Rect2
import yo.lib.gl.creature.CreatureBody as LibCreatureBody

class CreatureAnimationLayer(
    private val container: DisplayContainer,
    private val armatureBody: LibCreatureBody
) : CreatureBody(container) {

    private var armature: Armature? = null
    /**
     * Relays each loop completion as a dispatch with no payload.
     */
    private val loopListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            events.dispatch(null)
        }
    }

    override fun setAnimation(animationId: Int, name: String, playOnce: Boolean, isSprite: Boolean, startFraction: Float, factor: Float) {
        armatureBody.setAnimationName(name)
        armatureBody.startAnimation()
    }

    override fun setAnimationName(id: String) {
        // Unhook the old armature first so it stops firing this layer's events.
        armature?.removeEventListener("loopComplete", loopListener)
        val nextArmature = armatureBody.selectArmature("Profile")
        armature = nextArmature
        nextArmature?.addEventListener("loopComplete", loopListener)
    }

    override fun onDispose() {
        armature?.removeEventListener("loopComplete", loopListener)
    }

    override val hitRect: Rect2 get() = Rect2(0f, 0f, 0f, 0f)

    override fun setPlay(value: Boolean) {
        armatureBody.isPlay = value
    }
}
