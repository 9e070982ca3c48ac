/*
 * Places two egg actors on the ground when attached. Eggs 0 and 1 of the context's pelsaLix model
 * are put at fixed points in ground_mc. Both are scaled to 0.65 of vectorScale, and they are given
 * distances 40 and 1000.
 */
package app.landscape.parts

import landscape.eastereggs.EggActor
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.landscape.pelsaLix.Egg

class PelsaLixPart : LandscapePart() {

	init {
		parallaxDistance = 1000f
	}

	override fun doAttach() {
		// The cast throws if ground_mc is missing or is not a DisplayContainer.
		val ground = container.getChildByName("ground_mc") as DisplayContainer
		val pelsaLix = context.pelsaLixModel
		val vectorScale = vectorScale
		var egg: Egg = pelsaLix.getEgg(0)
		var actor = EggActor(egg, view)
		actor.place(ground, 478.4f, 903.65f)
		var scale = vectorScale * 0.65f
		actor.setScale(scale)
		// The value is π/2, while the second egg keeps a rotation of 0.
		actor.setRotation(1.57079632679f)
		actor.distance = 40f
		ground.addChild(actor)
		egg = pelsaLix.getEgg(1)
		actor = EggActor(egg, view)
		actor.place(ground, 580f, 860f)
		scale = vectorScale * 0.65f
		actor.setScale(scale)
		actor.setRotation(0f)
		actor.distance = 1000f
		ground.addChild(actor)
	}

	override fun doDetach() {}
}
