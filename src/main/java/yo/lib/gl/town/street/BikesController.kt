/*
 * Spawns cyclists. Each spawn builds a boy or a gentleman, mounts him on a bike and runs a ride
 * script toward a point past one end of a random street. Spawning is allowed only after hour 7 and
 * before hour 24, and never in winter. Delays range from 5000 to 120000, and there is a 10% chance
 * of one rider at start.
 */
package yo.lib.gl.town.street

import app.common.FloatRange
import app.random.RandomUtil
import random.RandomSource
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.gl.town.bike.Bike
import yo.lib.gl.town.bike.BikeRideScript
import yo.lib.gl.town.man.Boy
import yo.lib.gl.town.man.ClassicCreatureFactory
import yo.lib.gl.town.man.Man

class BikesController(streetLife: StreetLife) : AbstractStreetSpawnController(streetLife) {

    init {
        delayRange = DELAY_RANGE
    }

    override fun doCanSpawn(): Boolean {
        val hour = streetLife.context.moment.getLocalRealHour()
        val seasonId = streetLife.context.day.seasonId
        return hour > 7 && hour < 24 && seasonId != "winter"
    }

    override fun doSpawn(isStart: Boolean) {
        val r = RandomSource
        val type = if (r.nextDouble() < .4) "boy" else "gentleman"
        val man = ClassicCreatureFactory.create(streetLife.creatureContext, type) as Man
        val scale = .35f * streetLife.vectorScale
        man.vectorScale = scale
        man.canBeBig = false
        if (man is Boy) {
            man.age = RandomUtil.randomBetween(5f, 20f)
        }
        man.randomise()

        val symbolName = "BikeSymbol"
        val bikeSymbol = streetLife.actorsSpriteTree.requireDob(symbolName) as DisplayContainer
        val bike = Bike(streetLife.actorsSpriteTree, streetLife.view, man, bikeSymbol)
        bike.build()

        val street = streetLife.menController.randomiseStreet()

        // Direction 2 rides toward x2 and direction 1 toward x1. The target lies one body width
        // beyond the far end, so the rider ends fully past the street edge.
        man.direction = if (r.nextDouble() < .5) 2 else 1

        val script = BikeRideScript(man, bike)

        val targetX = if (man.direction == 2) street.x2 + man.width else street.x1 - man.width
        script.targetX = targetX

        man.worldZ = street.randomiseZ()

        if (isStart) {
            // on start spawn man from off-screen
            if (man.direction == 2) {
                man.worldX = street.x1 - man.width
            } else {
                man.worldX = street.x2 + man.width
            }
        } else {
            // The initial population is placed at a random point along the street instead.
            man.worldX = street.randomiseX()
        }

        // For example, 200 × 0.35 / 1000 with a street vector scale of 1 and a man scale of 1
        // gives 0.07.
        bike.setSpeed(RandomUtil.randomBetween(140f, 300f) * man.vectorScale / 1000f * man.scale)
        streetLife.addActor(man)
        man.runScript(script)
    }

    override fun doProvidePopulateCount(): Int {
        val r = RandomSource
        return if (r.nextDouble() < .1) 1 else 0
    }

    companion object {
        private val DELAY_RANGE = FloatRange(5000f, 120000f)
    }


}
