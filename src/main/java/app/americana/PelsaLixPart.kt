/*
 * Places two egg actors from the context's pelsaLix model when attached. Egg 11 goes into the
 * "streetLife" container at the shadow's child index. Egg 12 is positioned against streetLife but
 * inserted into "secondLine" at the index of "second_line_house_2". Both use the part's
 * vectorScale times 0.65 and distance 225.
 */
package app.americana

import landscape.eastereggs.EggActor
import kotlin.math.PI
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.landscape.core.LandscapePart

class PelsaLixPart : LandscapePart() {
    override fun doAttach() {
        val pelsaLixModel = context.pelsaLixModel
        var vectorScale = vectorScale
        val streetLife = container.getChildByName("streetLife") as DisplayContainer
        val shadow = streetLife.getChildByNameOrNull("shadow")
        val shadowIndex = streetLife.children.indexOf(shadow)
        val egg = pelsaLixModel.getEgg(11)
        val eggActor = EggActor(egg, view)
        eggActor.place(streetLife, 570.35f, 1078.7f)
        // The scale is reduced once and then shared by both eggs.
        vectorScale *= 0.65f
        eggActor.setScale(vectorScale)
        // Only the first egg is turned, by a quarter turn of -π/2.
        eggActor.setRotation(-PI.toFloat() / 2)
        eggActor.distance = 225f
        streetLife.addChildAt(eggActor, shadowIndex)
        val secondLine = container.getChildByName("secondLine") as DisplayContainer
        val secondLineHouse2 = secondLine.getChildByNameOrNull("second_line_house_2")
        val houseIndex = secondLine.children.indexOf(secondLineHouse2)
        val egg2 = pelsaLixModel.getEgg(12)
        val eggActor2 = EggActor(egg2, view)
        eggActor2.name = "egg2"
        eggActor2.place(streetLife, 385.15f, 926.4f)
        eggActor2.setScale(vectorScale)
        eggActor2.distance = 225f
        secondLine.addChildAt(eggActor2, houseIndex)
    }

    override fun doDetach() {
    }
}
