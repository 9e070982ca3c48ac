/*
 * When attached, wraps egg 4 from the context's pelsaLixModel in an EggActor and places it inside
 * the rightWaterStones_mc container at fixed coordinates, scaled from vectorScale. doDetach does
 * nothing.
 */
package app.landscape.japan

import landscape.eastereggs.EggActor
import yo.lib.mp.gl.landscape.core.LandscapePart
import rs.lib.mp.pixi.DisplayContainer

class EggStone : LandscapePart() {
    override fun doAttach() {
        val landscapeContext = context
        val egg = landscapeContext.pelsaLixModel
        // The cast throws if this child is absent or of another type.
        val waterStones = container.getChildByName("rightWaterStones_mc") as DisplayContainer
        val eggIndex = 4
        val eggSprite = EggActor(egg.getEgg(eggIndex), view)
        eggSprite.place(waterStones, 322f, 865.95f)
        eggSprite.setScale(vectorScale * 0.95f)
        eggSprite.distance = 200f
        waterStones.addChild(eggSprite)
    }

    override fun doDetach() {
    }
}
