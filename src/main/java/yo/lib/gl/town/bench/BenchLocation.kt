/*
 * Gives a man a gate target at a bench seat, placed at the seat's screen x and the bench's z;
 * entering or selecting it hands the man to the bench.
 */
package yo.lib.gl.town.bench

import rs.lib.mp.script.Script
import rs.lib.mp.script.TaskScript
import app.common.Task2
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Street

class BenchLocation : GateLocation {
    var seat: BenchSeat

    constructor(road: Street?, seat: BenchSeat) {
        this.road = road
        this.seat = seat
        x = seat.x
        z = seat.bench.z
    }

    override fun createEnterScript(man: Man): Script {
        return TaskScript(object : Task2 {
            override fun run() {
                seat.bench.enter(seat)
            }
        })
    }

    override fun selected(man: Man) {
        val seat = this.seat
        // Skips re-entering when this man already occupies the seat.
        if (seat.man === man && seat.occupied) return
        seat.bench.enter(seat)
    }
}
