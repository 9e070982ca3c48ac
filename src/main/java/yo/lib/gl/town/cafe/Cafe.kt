/*
 * Models one street cafe: it holds its chairs and tables, decides from the landscape context's
 * local hour whether it is open, and picks chairs for people to sit on. Construction subscribes to
 * the context change signal and computes the starting open state. Each later change re-checks the
 * hours and dispatches onOpenChange only when the state flips, so dispose must be called to remove
 * that listener. setRoom copies the opening hours into the room's wake and sleep times, attach
 * hides table vases by season and by chance, and findCurrentExpectedDensity samples a per-weekday
 * curve at the current hour.
 */
package yo.lib.gl.town.cafe

import app.common.FloatRange
import app.common.Log2
import app.util.FloatMath
import math.interpolation.Interpolator2
import math.interpolation.LinearInterpolator2
import math.interpolation.SamplePoint
import java.util.ArrayList
import random.RandomSource
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import app.sound.TimeFormat
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.gl.house.Room
import observable.LandscapeContextDelta

class Cafe(private val streetLife: StreetLife) {
    var name: String? = null
    private var room: Room? = null

    @JvmField
    var onOpenChange = Signal<Any>()

    @JvmField
    var stayRange = FloatRange(30E3f, 60E3f)

    /**
     * Hours compared against getLocalRealHour in checkOpen; setRoom and time changes also copy
     * them to the room as wakeTime and sleepTime.
     */
    var openTime = 9f
    var closeTime = 1f

    var isOpen = false
        private set

    private val tables = ArrayList<CafeTable>()
    val chairs = ArrayList<CafeChairLocation>()

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            val delta = (value as DeltaEvent).delta as LandscapeContextDelta
            // A time change only re-syncs the room's sleep and wake times. The open state is
            // recomputed on every change, whatever kind it is.
            if (delta.timeChanged) updateOpenCloseTime()
            val open = checkOpen()
            if (isOpen != open) {
                isOpen = open
                onOpenChange.dispatch(null)
            }
        }
    }

    init {
        streetLife.context.onChange.add(onLandscapeContextChange)
        // This is set directly, with no dispatch, so listeners are never told about the initial
        // state.
        isOpen = checkOpen()
    }

    fun setRoom(v: Room) {
        // Setting the same room again skips rewriting its times.
        if (room == v) return
        room = v
        updateRoomSleepWakeTime()
    }

    fun getChairCount(): Int = chairs.size

    private fun checkOpen(): Boolean {
        return FloatMath.inRange(openTime, closeTime, streetLife.context.moment.getLocalRealHour(), false)
    }

    private fun updateOpenCloseTime() {
        // This guard is needed because updateRoomSleepWakeTime throws when no room has been set
        // yet.
        if (room == null) return
        updateRoomSleepWakeTime()
    }

    private fun updateRoomSleepWakeTime() {
        val room = room ?: throw IllegalStateException("Required value was null.")
        room.sleepTime = this.closeTime
        room.wakeTime = this.openTime
    }

    fun addChair(chair: CafeChairLocation) {
        chairs.add(chair)
        // The chair is also registered with streetLife as a location, so men can be routed to it.
        streetLife.addLocation(chair)
    }

    fun addTable(table: CafeTable) {
        tables.add(table)
    }

    /**
     * A chair counts as occupied when a man is assigned to it, not when its isBusy flag is set.
     */
    private fun findBusyCount(): Int {
        var count = 0
        for (chair: CafeChairLocation in chairs) {
            if (chair.man != null) count++
        }
        return count
    }

    fun attach() {
        var container: DisplayContainer = streetLife.container
        val name = this.name
        if (name != null) {
            // A named cafe looks up its own child container, and the cast throws if that child is
            // not a DisplayContainer. Without a name, the tables are searched for directly in the
            // street container.
            container = container.getChildByName(name) as DisplayContainer
        }
        val seasonId = streetLife.context.day.seasonId
        val isSeasonWithVases = seasonId != "winter" && seasonId != "naked"
        for (i in 0 until tables.size) {
            val table = tables[i]
            val tableContainer = container.getChildByName(table.name) as DisplayContainer
            val vaseC = tableContainer.getChildByName("vase")

            // vase
            if (!isSeasonWithVases || RandomSource.shared.nextDouble() < 0.1) {
                vaseC.setVisible(false)
            }
        }
    }

    fun detach() {
        for (chair in chairs) {
            // Only the isBusy flags are cleared. The man references, which randomiseChair and
            // findBusyCount rely on, are left as they are.
            chair.isBusy = false
        }
    }

    /**
     * With busy false, any chair is picked, occupied or not, and an empty list throws. With busy
     * true, only chairs without a man are picked. Example: 4 chairs with 1 occupied gives
     * freeCount 3, and a random draw of 0.7 gives index 2, so the loop skips the occupied chair
     * and returns the third free one.
     */
    fun randomiseChair(busy: Boolean): CafeChairLocation? {
        if (!busy) {
            val i: Int = (chairs.size * RandomSource.shared.nextDouble()).toInt()
            return chairs.get(i)
        } else {
            val busyCount: Int = findBusyCount()
            val freeCount: Int = chairs.size - busyCount
            if (freeCount == 0) return null
            var index: Int = (freeCount * RandomSource.shared.nextDouble()).toInt()
            for (chair in chairs) {
                if (chair.man == null) {
                    if (index == 0) {
                        return chair
                    }
                    index--
                }
            }
            Log2.logSevere("randomiseChair(), unexpected code reach")
            return null
        }
    }

    fun getChairPair(): Array<CafeChairLocation> {
        // Always the second and third chairs, so the cafe needs at least three chairs or this
        // throws.
        return arrayOf(chairs[1], chairs[2])
    }

    fun findCurrentExpectedDensity(): Float {
        val momentModel = streetLife.context.momentModel
        val weekDay = momentModel.day.getWeekDay()
        // A weekDay of 0, 5 or 6 selects the Sunday, Friday or Saturday curve. Any other value
        // uses the workday curve.
        var interpolator: Interpolator2 = ourWorkdaysDensityInterpolator
        when (weekDay) {
            0 -> interpolator = ourSundayDensityInterpolator
            5 -> interpolator = ourFridayDensityInterpolator
            6 -> interpolator = ourSaturdayDensityInterpolator
        }
        // With linear interpolation on the workday curve, hour 12.5 lies between (12, 0.2) and
        // (13, 0.7) and gives 0.45.
        return interpolator.interpolate(momentModel.moment.getLocalRealHour()) as Float
    }

    /**
     * Good weather means that man can sit outside.
     */
    fun isGoodWeather(): Boolean {
        val weather = streetLife.context.weather
        // Only rain and hail count as bad. Other precipitation passes as long as the felt
        // temperature is at least -5.
        val temperature = weather.feelsLikeTemperature.safeValue
        val precipitation = weather.sky.precipitation
        return !precipitation.isRain &&
                !precipitation.isHail &&
                temperature >= -5.0
    }

    fun dispose() {
        // This must run before the cafe is discarded, since the init block added this listener to
        // a signal owned by the context.
        streetLife.context.onChange.removeListener(onLandscapeContextChange)
    }

    companion object {
        /**
         * Each curve maps a local hour to an expected occupancy from 0 to 1. The Friday and
         * Saturday curves start at hour 2 and the Sunday curve ends at hour 20.
         */
        private val ourWorkdaysDensityInterpolator: LinearInterpolator2 = LinearInterpolator2(
            arrayOf(
                SamplePoint(0f, 0f),
                SamplePoint(7f, 0f),
                SamplePoint(8f, 0.2f),
                SamplePoint(12f, 0.2f),
                SamplePoint(13f, 0.7f),
                SamplePoint(15f, 0.7f),
                SamplePoint(16f, 0.2f),
                SamplePoint(18f, 0.5f),
                SamplePoint(20f, 0.7f),
                SamplePoint(23f, 0.2f)
            )
        )

        private val ourFridayDensityInterpolator: LinearInterpolator2 = LinearInterpolator2(
            arrayOf(
                SamplePoint(2f, 0f),
                SamplePoint(8f, 0.2f), // 8 a.m.
                SamplePoint(12f, 0.2f),
                SamplePoint(13f, 0.7f),
                SamplePoint(15f, 0.7f),
                SamplePoint(16f, 0.2f),
                SamplePoint(17f, 0.2f),
                SamplePoint(18f, 0.7f),
                SamplePoint(20f, 1f),
                SamplePoint(22f, 1f),
                SamplePoint(23f, 0.5f)
            )
        )

        private val ourSaturdayDensityInterpolator: LinearInterpolator2 = LinearInterpolator2(
            arrayOf(
                SamplePoint(2f, 0f),
                SamplePoint(7f, 0f),
                SamplePoint(8f, 0.2f), // 8
                SamplePoint(12f, 0.5f),  // 12
                SamplePoint(18f, 0.7f), // 6 p.m.
                SamplePoint(20f, 1f), // 8
                SamplePoint(22f, 1f), // 10
                SamplePoint(23f, 0.5f)
            )
        )

        private val ourSundayDensityInterpolator: LinearInterpolator2 = LinearInterpolator2(
            arrayOf(
                SamplePoint(0f, 0f),
                SamplePoint(7f, 0f),
                SamplePoint(8f, 0.2f), // 8
                SamplePoint(12f, 0.5f), // 12
                SamplePoint(18f, 0.5f), // 6 p.m.
                SamplePoint(20f, 0.2f), // 8 p.m.
            )
        )
    }
}
