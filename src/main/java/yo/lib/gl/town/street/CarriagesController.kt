/*
 * Spawns a woman walking with a horse carriage along a random street, allowed after hour 8.5 and
 * before hour 20 and never in winter. She runs the street walk script and is disposed when she
 * leaves the street. The carriage copies her direction, depth and speed, sits at a scaled x offset
 * from her, and is disposed when she is.
 */
package yo.lib.gl.town.street

import app.common.FloatRange
import app.common.Orientation
import random.RandomSource
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import yo.lib.gl.town.carriage.Carriage
import yo.lib.gl.town.creature.StreetWalkScript
import yo.lib.gl.town.man.WomanBody

class CarriagesController(streetLife: StreetLife) : AbstractStreetSpawnController(streetLife) {

    init {
        delayRange = DELAY_RANGE
    }

    override fun doCanSpawn(): Boolean {
        val hour = streetLife.context.moment.getLocalRealHour()
        val seasonId = streetLife.context.day.seasonId
        return hour > 8.5 && hour < 20 && seasonId != "winter"
    }

    public override fun doSpawn(isStart: Boolean) {
        val vectorScale = .35f * streetLife.vectorScale
        val menController = streetLife.menController

        val man = menController.factory.createMan("woman")
        man.profileProjection = true
        man.randomHeight = false
        man.canBeBig = false
        man.canHoldUmbrella = false
        man.canDragUp = false
        (man.manBody as WomanBody).primaryHandBehavior = 2
        man.randomise()

        val street = menController.randomiseStreet()
        val point: StreetLocation
        // Timed spawns begin at a street entrance, while the initial population appears at a
        // random spot on the street.
        if (isStart) {
            point = menController.randomiseStreetEntrance(street)
        } else {
            point = menController.randomiseStreetLocation(street)
        }
        man.selectStreetLocation(point)

        val carriage = Carriage(streetLife)
        carriage.randomise()
        man.onDisposed.add(object : EventListener<ActorEvent> {
            override fun onEvent(e: ActorEvent) {
                if (!carriage.isDisposed) carriage.dispose()
            }
        })
        carriage.scale = man.identityScale
        carriage.direction = man.direction
        man.updateXSpeed()
        // updateXSpeed runs first, so the carriage takes her current speed.
        carriage.vx = Math.abs(man.vx)
        carriage.worldY = man.worldY
        carriage.worldZ = man.worldZ
        val dx = 68 * vectorScale * carriage.scaleX
        carriage.worldX = man.worldX + dx

        streetLife.addActor(carriage)
        if (isStart) {
            // Shifts both back by the offset plus half the carriage width in the walking
            // direction. With vectorScale 0.35, scaleX 1, width 100 and sign +1, d is 23.8 + 50 =
            // 73.8.
            val d = dx + carriage.width / 2.toFloat() * Orientation.getSign(man.direction)
            man.worldX = man.worldX - d
            carriage.worldX = carriage.worldX - d
        }
        carriage.start()

        // man
        val script = StreetWalkScript(man, street)
        man.toDisposeOnExit = true
        man.runScript(script)
    }

    override fun doProvidePopulateCount(): Int {
        val r = RandomSource
        return if (r.nextDouble() < .1) 1 else 0
    }

    companion object {
        private val DELAY_RANGE = FloatRange(5000f, 300000f)
    }

}
