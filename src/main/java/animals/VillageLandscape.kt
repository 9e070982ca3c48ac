package animals

import creature.WalkingCreatureActor
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PixiEvent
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

    /** The skins a tap on a village creature steps through, in order. */
    var skinNames = listOf("default", "holiday")

    /** Tap listener the village creatures share: the tapped creature's skeleton takes the next skin. */
    val skinCycleListener: (PixiEvent) -> Unit = { e ->
        val body = (e.currentTarget as? WalkingCreatureActor)?.bodyCon?.body as? SpineObject
        if (body != null) {
            val next = (skinNames.indexOf(body.skeleton.getSkin()) + 1) % skinNames.size
            body.skeleton.setSkin(skinNames[next])
            body.skeleton.setToSetupPose()
        }
    }

    /** Dispatched when the controls for [currentActor] are to show. */
    val onShowButtons = Signal<WalkingCreatureActor?>()

    var isButtonsVisible = false
        private set

    fun showButtons() {
        isButtonsVisible = true
        onShowButtons.dispatch(currentActor)
    }
}
