/*
 * Connects a bench to street life: a man enters by reserving a seat and, on leaving it, is sent
 * along a fresh route from the bench to a randomly chosen finish.
 */
package yo.lib.gl.town.bench

import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.street.MenController
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation

class StreetBenchPart(
    private val streetLife: StreetLife,
    private val street: Street,
    name: String,
    scale: Float,
    index: Int
) : BenchPart(name, scale, index) {

    init {
        // Sends the base class's exit callback to exit(), so every departure from a seat gets a
        // street route.
        exitHandler = object : BenchPart.ExitHandler {
            override fun onExit(seat: BenchSeat, man: Man) {
                this@StreetBenchPart.exit(seat, man)
            }
        }
    }

    private fun exit(seat: BenchSeat, man: Man) {
        val menController: MenController = this.streetLife.menController
        man.worldY = 0f

        val source = BenchLocation(this.street, seat)
        val destination = menController.randomiseRouteFinish(man, source)
        val destLocation = StreetLocation()
        destLocation.road = this.street
        destLocation.x = man.x
        destLocation.z = this.street.randomiseZ()

        val route = menController.router.buildRoute(destLocation, destination)
        // Putting the bench location first makes the walk start at the seat. The walk then joins
        // the street at the man's x and a random z.
        route.add(0, source)

        man.runScript(ManRouteScript(man, route))
    }

    fun randomizeEntranceLocation(man: Man): BenchLocation? {
        // Returns null when reserveSeat gives no seat.
        val seat = reserveSeat(man) ?: return null
        return BenchLocation(this.street, seat)
    }
}
