/*
 * Places egg 6 from the context's pelsaLix as an EggActor on the "secondLine" container, at fixed
 * coordinates, scaled to 0.65 of vectorScale and at distance 310.
 */
package landscape.parts

import landscape.eastereggs.EggActor
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.landscape.core.LandscapePart

class EggPart : LandscapePart() {

    override fun doAttach() {
        val pelsaLix = context.pelsaLix
        val vectorScale = vectorScale
        val second = container.getChildByName("secondLine") as DisplayContainer
        val egg = pelsaLix.getEgg(6)
        val eggActor = EggActor(egg, view)
        eggActor.place(second, 679.85f, 850.6f)
        eggActor.setScale(vectorScale * 0.65f)
        eggActor.distance = 310f
        // Index 0 draws the egg behind the other children of that line.
        second.addChildAt(eggActor, 0)
    }

    override fun doDetach() {
    }
}
