/*
 * When attached, places the windmill's easter-egg actor inside the windMill container, with a
 * fixed sphere position, a scale of 0.65 times vectorScale and a distance of 200.
 */
package app.landscape.buildings2

import landscape.eastereggs.EggActor
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.landscape.core.LandscapePart

class PelsaLixPart : LandscapePart() {
    override fun doAttach() {
        val pelsaLix = context.pelsaLix
        val vectorScale = vectorScale

        // 5 is windmill
        val windMill = container.getChildByName("windMill") as DisplayContainer
        val egg = pelsaLix.getEgg(5)
        val eggActor = EggActor(egg, view)
        eggActor.setPositionOnSphere(windMill, 277.75f, 903.5f)
        eggActor.setScale(vectorScale * 0.65f)
        eggActor.distance = 200f
        // The actor is added as a child of the windmill, so it is drawn within that container.
        windMill.addChild(eggActor)
    }

    override fun doDetach() {
    }
}
