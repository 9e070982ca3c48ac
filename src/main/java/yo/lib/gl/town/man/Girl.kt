package yo.lib.gl.town.man

import dragonBones.ArmatureFactory

import yo.lib.gl.town.creature.StreetCreatureContext

import random.RandomSource

class Girl(creatureContext: StreetCreatureContext) : Man(creatureContext) {
	init {
		val factory: ArmatureFactory = creatureContext.armatureFactoryCollection.getOrCreateFactory("girl")
		factory.lazyDisplayObjects = true
		body = GirlBody(this, factory)
		age = 16f
	}

	override fun randomise() {
		// Animation speeds are divided by vectorScale so a larger scale gives slower animation.
		animationXSpeed = 15.6f / vectorScale
		animationZSpeed = 40f / vectorScale
		// Scale is shrunk by the infant factor for age before the base randomise runs.
		identityScale = identityScale * AnthropoUtil.getInfantScaleForAge(age)
		super.randomise()
		// Hit area comes from a random draw, and its height scales with identityScale.
		setSizeWithHitArea(RandomSource.nextFloat() * 10, RandomSource.nextFloat() * 15 * identityScale)
	}
}
