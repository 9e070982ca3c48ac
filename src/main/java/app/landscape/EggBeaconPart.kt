/*
 * Attaches egg 3 from the pelsaLix model as an EggActor inside beacon1_mc when the part attaches;
 * detaching does nothing.
 */
package app.landscape

import landscape.eastereggs.EggActor
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Places egg 3 of the egg hunt inside the beacon1_mc container.
 */
class EggBeaconPart : LandscapePart() {
    override fun doAttach() {
        val pelsaLixModel = context.pelsaLix
        val vectorScale = vectorScale
        // Cast without a null check, so beacon1_mc must exist at attach time; RunawayLandscape
        // adds this part only when pelsaLix is enabled.
        val dob = container.getChildByName("beacon1_mc") as DisplayContainer
        val egg = pelsaLixModel.getEgg(3)
        val actor = EggActor(egg, view)
        actor.place(dob, 308.35f, 926.75f)
        actor.setScale(vectorScale * 0.8f)
        actor.distance = 50f
        // Index 0 draws the egg beneath the beacon's other children.
        dob.addChildAt(actor, 0)
    }

    override fun doDetach() {

    }
}
