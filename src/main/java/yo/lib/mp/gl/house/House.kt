/*
 * A house in the landscape that owns its Rooms and keeps their lights and colors in step with the
 * landscape context. When it attaches, and whenever the context changes, it re-rolls the room
 * darkness thresholds and wake and sleep hours once per calendar day, passes the local real hour
 * to every room light, and recolors the body, awning, neon, snow and rooms. lastRandomisedDay is
 * the once-per-day guard; setting it to 0 forces a re-roll. Subclasses add rooms through
 * doAddRooms() and extra coloring through doUpdateLight().
 */
package yo.lib.mp.gl.house

import astro.SunRiseSet
import color.ColorTransformUtil
import app.common.FloatRange
import app.common.Log2
import observable.LandscapeContextDelta
import app.random.RandomUtil
import random.RandomSource
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import app.sound.ClockController
import app.sound.TimeFormat
import yo.lib.mp.gl.landscape.core.LandscapePart

open class House(path: String, distance: Float) : LandscapePart(path) {
    private var currentHumanDark: SunRiseSet? = null
    /**
     * Holds the date of the last re-roll; 0 forces the next reflectDay() to re-roll.
     */
    private var lastRandomisedDay = 0L
    var snowMc: DisplayObject? = null
        private set
    val rooms = ArrayList<Room>()
    val roomFactory = RoomFactory(this)
    var actorScale = 1f
    var luminance = 1f
        private set

    override val isPlay: Boolean
        get() = super.isPlay

    val ticker: ClockController
        get() = context.ticker

    private val tempCt = ColorTransformUtil.newColorTransform()
    private val tempAirCt = ColorTransformUtil.newColorTransform()

    init {
        this.distance = distance
    }

    private fun disposeRooms() {
        var i = 0
        val n = rooms.size
        while (i < n) {
            val room = rooms[i]
            room.dispose()
            i++
        }
    }

    private fun randomiseRoomDark(room: Room) {
        // The threshold falls in (0.4, 0.7]; a random value of 0.5 gives 0.7 - 0.15 = 0.55.
        val dark = (0.7f - RandomSource.random.nextFloat() * 0.3).toFloat()
        room.light.setLuminanceThreshold(dark)
    }


    /**
     * update day dependent dark/sleep staff
     */
    private fun reflectDay() {
        val date = context.momentModel.day.date
        // The same day returns early, so random room settings stay fixed for the whole day.
        if (TimeFormat.daysBetween(lastRandomisedDay, date) == 0L) return
        lastRandomisedDay = date
        currentHumanDark = context.momentModel.day.getSunRiseSetTime()
        for (room in rooms) {
            // 1 is a living room, 2 is a shop
            when (room.type) {
                1 -> updateLivingRoomDarkAndSleep(room)
                2 -> {
                    updateShopRoomDarkAndSleep(room)
                }

                else -> Log2.warn("Unexpected room type: " + room.type)
            }
        }
    }

    private fun reflectTime() {
        setRealHour(context.moment.getLocalRealHour())
    }

    private fun setRealHour(hour: Float) {
        for (room in rooms) {
            val light = room.light
            // Each light gets the hour first and then update(), so update() sees the new time.
            light.setTime(hour)
            light.update()
        }
    }

    private fun totalUpdate() {
        // The day settings are applied before the time so that the lights evaluate the hour
        // against the new thresholds and wake and sleep hours.
        reflectDay()
        reflectTime()
        updateLight()
    }

    private fun updateLivingRoomDarkAndSleep(room: Room) {
        randomiseRoomDark(room)
        doRandomiseWakeSleep(room)
    }

    private fun updateShopRoomDarkAndSleep(room: Room) {
        val light = room.light
        randomiseRoomDark(room)
        // Shop rooms take fixed hours from the room instead of random ones.
        light.timeWake = room.wakeTime
        light.timeSleep = room.sleepTime
    }

    fun addRoom(room: Room) {
        // A new room takes the current play state before it joins the list.
        room.setPlay(isPlay)
        rooms.add(room)
    }

    override fun doAttach() {
        var mc = container
        snowMc = mc.getChildByNameOrNull("snow")
        for (room in rooms) {
            room.attachChildren()
        }
        // Resetting the guard makes every attach re-roll the room settings.
        lastRandomisedDay = 0L
        totalUpdate()
    }

    override fun doDetach() {
        for (room in rooms) {
            room.detachChildren()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all) {
            if (delta.momentDelta?.location?.switched == true) {
                // A location switch forces a re-roll even when the date is the same.
                lastRandomisedDay = 0L
            }
            totalUpdate()
        } else {
            if (delta.day) {
                reflectDay()
            }
            if (delta.momentDelta?.moment == true) {
                reflectTime()
            }
            if (delta.light) {
                updateLight()
            }
        }
    }

    protected open fun doRandomiseWakeSleep(room: Room) {
        val light = room.light
        val hoursInDay = 24f
        // The modulo wraps sleep times past midnight; a sleep time of 24.5 becomes 0.5.
        light.timeWake = RandomUtil.randomInRange(LIVING_WAKE_RANGE) % hoursInDay
        light.timeSleep = RandomUtil.randomInRange(LIVING_SLEEP_RANGE) % hoursInDay
        // About 5% of living rooms get lights that are always on.
        light.isAlwaysOn = RandomSource.random.nextFloat() < LIVING_ROOM_NO_SLEEP_CHANCE
    }

    override fun setPlay(value: Boolean) {
        // An unchanged value returns early, so the rooms are not told again.
        if (super.isPlay == value) return
        super.setPlay(value)
        var i = 0
        val n = rooms.size
        while (i < n) {
            val room = rooms[i]
            room.setPlay(value)
            i++
        }
    }

    fun updateLight(ct: FloatArray, airCt: FloatArray, luminance: Float) {
        // The container must have a "body" child.
        container.getChildByName("body").setColorTransform(ct)
        this.luminance = luminance
        for (room in rooms) {
            room.updateLight(ct, airCt)
        }
    }

    protected open fun doUpdateLight(ct: FloatArray, airCt: FloatArray, isNight: Boolean) {
    }

    protected fun updateNeonLight(neon: DisplayObject, dayCt: FloatArray?, nightCt: FloatArray?, isNight: Boolean) {
        // A container with children swaps its "day" and "night" children and colors only the
        // visible one; a sprite or an empty container has the chosen transform copied into its own
        // and applied.
        if (neon is DisplayContainer) {
            val neonMc = neon
            if (neonMc.children.size != 0) {
                val neonDayMc = neon.getChildByName("day")
                neonDayMc.isVisible = !isNight
                if (neonDayMc.isVisible) {
                    neonDayMc.setColorTransform(dayCt)
                }
                val neonNightMc = neon.getChildByName("night")
                neonNightMc.isVisible = isNight
                if (neonNightMc.isVisible) {
                    neonNightMc.setColorTransform(nightCt)
                }
                return
            }
        }
        val list = neon.requestColorTransform()
        val ct = if (isNight) nightCt else dayCt
        checkNotNull(ct).copyInto(list)
        neon.applyColorTransform()
    }

    private fun updateLight() {
        context.fillColorTransform(tempCt, distance)
        // The same distance is filled with two transforms: the plain one for solid parts and the
        // "light" one, which neon and rooms use as their night or air transform.
        context.fillColorTransform(tempAirCt, distance, "light")
        val isNight = context.isNight
        val luminance = context.daylight

        val awningMc = container.getChildByNameOrNull("awning") as DisplayContainer?
        if (awningMc != null) {
            awningMc.setInteractive(false)
            awningMc.setColorTransform(tempCt!!)
        }

        val neon = container.getChildByNameOrNull("neon")
        if (neon != null) {
            updateNeonLight(neon, tempCt, tempAirCt, isNight)
        }
        updateLight(tempCt!!, tempAirCt!!, luminance)

        var snowMc = snowMc
        if (snowMc != null) {
            val list = snowMc.requestColorTransform()
            // Snow gets its own "snow" transform, written directly into its requested array.
            context.fillColorTransform(list, distance, "snow")
            snowMc.applyColorTransform()
        }
        // The subclass hook runs last, after the base parts and rooms have been colored.
        doUpdateLight(tempCt!!, tempAirCt!!, isNight)
    }

    private fun addRooms() {
        doAddRooms()
    }

    protected open fun doAddRooms() {
    }

    override fun doDispose() {
        disposeRooms()
    }

    override fun doInit() {
        addRooms()
    }

    companion object {
        private val LIVING_SLEEP_RANGE = FloatRange(20f, 25f)
        private val LIVING_WAKE_RANGE = FloatRange(6f, 10f)
        const val LIVING_ROOM_NO_SLEEP_CHANCE = 0.05f
    }
}
