/*
 * Models a bench as a snow ground part with one or two seats that men reserve and release.
 * reserveSeat picks a free seat, stores the man on it, places it within screenXRange and listens
 * for the man's disposal; releaseSeat undoes this. enter starts a ManBenchScript for the seat's
 * man, and isGoodCondition decides whether the bench is usable.
 */
package yo.lib.gl.town.bench

import random.RandomSource
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import app.common.FloatRange
import app.common.Log2
import yo.lib.gl.town.man.Man
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

open class BenchPart : SnowGroundPart {
    /**
     * A disposed man must still hold a seat on this bench; if none matches, this throws instead of
     * releasing.
     */
    private val onManDisposed = EventListener<ActorEvent> { event ->
        val man = (event as ActorEvent).actor as Man
        val seat = findSeatForMan(man) ?: throw IllegalStateException("seat not found for man")
        releaseSeat(seat)
    }

    @JvmField
    var exitHandler: ExitHandler? = null

    /**
     * screen x range where the bench is
     */
    lateinit var screenXRange: FloatRange

    /**
     * screen y of people seat line where to position sitting man
     */
    @JvmField
    var seatScreenY = 0f

    /**
     * world z of the sitting man
     */
    @JvmField
    var z = 0f

    var seatPopulateMaxChance = 0.5f

    /**
     * Minimal "feels like" temperature to become good for the bench
     */
    var goodTemperature = -15f

    /**
     * True if need good weather to enable bench.
     */
    var goodWeatherOnly = true
    val seats: ArrayList<BenchSeat>

    /**
     * @param seatCount
     * if 1, the seat is at the middle of the screen x range
     * if 2, the first seat is at the start and the second at the end
     */
    constructor(name: String, piHit: Float, seatCount: Int) : super(name, piHit) {
        seats = ArrayList(seatCount)
        for (i in 0 until seatCount) {
            seats.add(i, BenchSeat(this))
        }
    }

    /**
     * Releases every reserved seat first, removing the disposal listener from each man, then
     * empties the seat list.
     */
    override fun doDispose() {
        for (seat in seats) {
            if (seat.isReserved) {
                releaseSeat(seat)
            }
        }
        seats.clear()
    }

    fun enter(seat: BenchSeat) {
        val script = ManBenchScript(this, seat)
        checkNotNull(seat.man).runScript(script)
    }

    private fun findReservedSeatCount(): Int {
        var result = 0
        for (seat in seats) {
            if (seat.isReserved) {
                result++
            }
        }
        return result
    }

    private fun findSeatForMan(man: Man): BenchSeat? {
        var i = 0
        val n = seats.size
        while (i < n) {
            val seat = seats[i]
            if (seat.man === man) return seat
            i++
        }
        return null
    }

    fun haveVacantSeat(): Boolean {
        val filledCount = findReservedSeatCount()
        // E.g. two seats with one reserved gives 2 != 1, true; with both reserved, false.
        return seats.size != filledCount
    }

    private fun isGoodWeather(): Boolean {
        val momentWeather = context.weather
        val temp = momentWeather.feelsLikeTemperature.safeValue
        val precipitation = momentWeather.sky.precipitation
        // Rain or hail rules the bench out; with goodTemperature -15, a feels-like -20 fails and
        // -15 passes.
        return !precipitation.isRain && !precipitation.isHail && temp >= goodTemperature
    }

    fun isGoodCondition(): Boolean {
        // Without a display object the bench is never usable, whatever goodWeatherOnly says.
        if (this.dob == null) return false
        if (!goodWeatherOnly) return true
        if (!isGoodWeather()) return false
        return true
    }

    fun reserveSeat(man: Man): BenchSeat? {
        // One seat always tries index 0; an empty two-seat bench picks its index by coin flip,
        // otherwise the free index is chosen. If both are taken, index 1 is tried and
        // reserveSeatForIndex returns null. Other seat counts are logged and give null.
        return if (seats.size == 1) {
            reserveSeatForIndex(man, 0)
        } else if (seats.size == 2) {
            if (findReservedSeatCount() == 0) {
                val index = if (RandomSource.random.nextFloat() < .5) 0 else 1
                reserveSeatForIndex(man, index)
            } else {
                val index = if (seats[0].isReserved) 1 else 0
                reserveSeatForIndex(man, index)
            }
        } else {
            Log2.log("Unexpected seat count, value=" + seats.size)
            null
        }
    }

    /**
     * Returns null if the seat is taken. screenXRange must be set first, since seat x comes from
     * its center for one seat or its start and end for two.
     */
    fun reserveSeatForIndex(man: Man, index: Int): BenchSeat? {
        val seat = seats[index]
        if (seat.isReserved) return null
        seat.man = man
        man.onDisposed.addListener(onManDisposed)
        if (seats.size == 1) {
            seat.x = screenXRange.getCenter()
        }
        if (seats.size == 2) {
            if (index == 0) {
                seat.x = this.screenXRange.getStart()
            } else {
                seat.x = this.screenXRange.getEnd()
            }
        }
        return seat
    }

    fun releaseSeat(seat: BenchSeat) {
        // The seat must hold a man, or checkNotNull throws; occupied and the reservation are both
        // cleared.
        val man = checkNotNull(seat.man)
        man.onDisposed.removeListener(onManDisposed)
        seat.occupied = false
        seat.man = null
    }

    val seatCount: Int
        get() = seats.size

    interface ExitHandler {
        fun onExit(seat: BenchSeat, man: Man)
    }
}
