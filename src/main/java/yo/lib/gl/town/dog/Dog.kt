/*
 * Builds a street creature whose body is a DogBody made by the shared "dog" armature factory, with
 * a counter-based unique name and four tap sounds. It sizes itself when added, plays a sound when
 * tapped, and advances its body animation in its own tick before the base tick runs.
 */
package yo.lib.gl.town.dog

import app.state.Devices
import rs.lib.mp.pixi.PixiEvent
import yo.lib.gl.creature.Creature
import yo.lib.gl.town.creature.StreetCreature
import yo.lib.gl.town.creature.StreetCreatureContext

class Dog(creatureContext: StreetCreatureContext) : StreetCreature(creatureContext) {

	init {
		val factory = creatureContext.armatureFactoryCollection.getOrCreateFactory("dog")
		name = "dog-" + Creature.ourNameCounter
		Creature.ourNameCounter++
		_body = DogBody(this, factory)
		tapSoundNames = arrayOf("dog-05", "dog-06", "dog-07", "dog-08")
		tapVolumeFactor = 0.2f
	}

	override fun doAdded() {
		super.doAdded()
		// Width, height and hit area scale with screen density, so each side is 10 density units.
		setSizeWithHitArea(Devices.density * 10f, Devices.density * 10f)
	}

	override fun doTap(e: PixiEvent) {
		makeTapSound()
	}


	override fun tick(l: Long) {
		if (isDisposed) return
		if (_body.isPlay) {
			_body.advanceTime(l)
		}
		super.tick(l)
	}

	val dogBody: DogBody
		get() = _body as DogBody

	@JvmName("requireDogBody")
	fun getDogBody(): DogBody = dogBody

	fun randomise() {
		val body = dogBody
		body.randomise()
	}

	companion object {
		const val VECTOR_SCALE = 0.35f
		const val ANIMATION_SPEED = 20f
	}
}
