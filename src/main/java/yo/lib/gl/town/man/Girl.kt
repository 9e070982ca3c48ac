/*
 * Builds a girl figure of age 16 from the "girl" armature with a GirlBody, and on randomise sets
 * its animation speeds and an age-based scale before the parent randomises and the hit area is
 * sized.
 */
package yo.lib.gl.town.man

import dragonBones.ArmatureFactory

import yo.lib.gl.town.creature.StreetCreatureContext

import app.state.Devices

class Girl(creatureContext: StreetCreatureContext) : Man(creatureContext) {
	init {
		val factory: ArmatureFactory = creatureContext.armatureFactoryCollection.getOrCreateFactory("girl")
		factory.lazyDisplayObjects = true
		body = GirlBody(this, factory)
		age = 16f
	}

	override fun randomise() {
		// Both animation speeds are divided by vectorScale.
		animationXSpeed = 15.6f / vectorScale
		animationZSpeed = 40f / vectorScale
		// The age factor is multiplied into identityScale before the hit-area height, which reads
		// identityScale, is set.
		identityScale = identityScale * AnthropoUtil.getInfantScaleForAge(age)
		super.randomise()
		// Hit area is 10 by 15 dp, and its height scales with identityScale.
		setSizeWithHitArea(10 * Devices.density, 15 * Devices.density * identityScale)
	}
}
