/*
 * Spawns a man walking a dog on a pedestrian street, only while the hour is strictly between 7 and
 * 24. doSpawn asks the men controller for a man, a street and a location, and builds a dog beside
 * him. Both get a StreetWalkScript with the same target, so they walk together and are disposed on
 * exit.
 */
package yo.lib.gl.town.street

import app.common.FloatRange
import app.common.Orientation
import app.random.RandomUtil
import random.RandomSource
import yo.lib.gl.town.creature.StreetWalkScript
import yo.lib.gl.town.dog.Dog
import yo.lib.gl.town.man.ClassicCreatureFactory
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.Woman

class DogWalkersController(streetLife: StreetLife) : AbstractStreetSpawnController(streetLife) {
    companion object {
        private val DELAY_RANGE = FloatRange(5000f, 240000f)
    }

    init {
        this.delayRange = DELAY_RANGE
    }

    override fun doSpawn(spawnAtZero: Boolean) {
        val menController = streetLife.menController
        val man = menController.factory.createForType(1)
        man.profileProjection = true
        man.randomise()

        val street = menController.randomiseStreet()
        val location = if (spawnAtZero) menController.randomiseStreetEntrance(street) else menController.randomiseStreetLocation(street)

        man.selectStreetLocation(location)

        val creature = ClassicCreatureFactory.create(this.streetLife.creatureContext, "dog")
        val dog: Dog = creature as Dog
        dog.randomise()
        val dogBody = dog.dogBody
        dogBody.selectArmature("Profile")

        val v = streetLife.vectorScale
        dog.vectorScale = 0.35f * v

        dog.animationXSpeed = 800f / 40f / dog.vectorScale

        // Half of the women get a small dog (scale about 0.71), and half of the gentlemen get a
        // big one (about 1.43), which is flagged as big.
        var big = false
        if (man is Woman) {
            if (RandomSource.Random.nextDouble() < 0.5f) {
                dog.scale = 0.5f * 10 / 7
            }
        } else if (man is Gentleman) {
            if (RandomSource.Random.nextDouble() < 0.5f) {
                dog.scale = 1.0f * 10 / 7
                big = true
            }
        }

        val stageScene = streetLife.view
        val p = stageScene.projector
        val perspective = p.getZoomFactor(location.z)
        // The gap is 10 to 50 units times the perspective at the man's depth. A dog that is not
        // big, and whose gap exceeds 20 times the vector scale, trails behind one time in ten.
        var dist = RandomUtil.randomBetween(10.0f, 50.0f) * perspective
        if (!big && RandomSource.Random.nextDouble() < 0.1 && dist > 20 * v) {
            dist = -dist
        }

        val actor = man

        dog.worldX = actor.worldX + Orientation.getSign(actor.direction) * dist
        dog.worldZ = actor.worldZ
        dog.direction = actor.direction
        dog.speed = actor.speed
        streetLife.addActor(dog)

        if (spawnAtZero) {
            if (dist > 0) {
                // When spawning at an entrance with the dog ahead, both shift back by the gap plus
                // half the dog's width; for example, a gap of 30 and a width of 20 give 40 units.
                val dx = Orientation.getSign(actor.direction) * (dist + dog.width / 2)
                actor.worldX = actor.worldX - dx
                dog.worldX = dog.worldX - dx
            }
        }

        // Walkers facing direction 2 head for anchor 2, and all others head for anchor 1.
        val target = if (actor.direction == 2) 2 else 1

        val script = StreetWalkScript(man, street)
        script.targetAnchor = target
        man.toDisposeOnExit = true
        man.runScript(script)

        val dogScript = StreetWalkScript(dog, street)
        dogScript.targetAnchor = target
        dog.toDisposeOnExit = true
        dog.runScript(dogScript)
    }

    override fun doCanSpawn(): Boolean {
        val hour = streetLife.context.moment.getLocalRealHour()
        return hour > 7 && hour < 24
    }

    override fun doProvidePopulateCount(): Int {
        val r = RandomSource.Random.nextDouble()
        var count = 0
        if (r < 0.1) count += 1
        // A tenth of draws give one walker, and one in ten thousand gives two.
        if (r < 0.0001) count += 1
        return count
    }
}
