package yo.lib.gl.town.train

import app.common.Orientation
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.gl.town.vehicle.Vehicle
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A train: a locomotive and its cars running along the track. It speeds up to preferredVx, and
 * when preciseStopX is set it brakes to stop there, stands stationStopTimeout ms at the platform,
 * lets off steam for steamIgnitionTimeout ms and leaves. State 0 is moving, 1 stopped, 2 gone
 * past the screen edge, TrainKt.STATE_STATION_STOP and TrainKt.STATE_IGNITION the platform halt.
 */
open class Train(landscapeView: LandscapeView, val type: String) : Vehicle(landscapeView, DisplayContainer()) {
    val vans = ArrayList<Van>()

    override var direction: Int
        get() = super.direction
        set(value) {
            super.direction = value
            layoutVans()
        }

    var preciseStopX = Float.NaN
    var stationStopTimeout = 15000L
    var steamIgnitionTimeout = 3000L

    private var stateTimeout = 0L
    private var boostSteamTimeout = 0L
    private var releasingBoostSteam = false
    private val onBoostSteamChange = Signal<Boolean>()

    private val vanContainer: DisplayContainer
        get() = content as DisplayContainer

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            if (isPlay) tick(context.ticker.delayTime)
        }
    }

    init {
        soundFadeDistance = TrainKt.SOUND_FADE_DISTANCE_VECTOR * landscapeView.vectorScale
        setPreferredAx(TrainKt.DEFAULT_VECTOR_AX * landscapeView.vectorScale)
    }

    fun attachVan(van: Van) {
        vans.add(van)
        vanContainer.addChild(van)
        layoutVans()
    }

    /**
     * The locomotive leads; each car hangs behind the one before it, against the direction of
     * travel.
     */
    private fun layoutVans() {
        val sign = directionSign
        var x = 0f
        for (van in vans) {
            van.direction = direction
            van.x = -sign * x
            x += van.attachX
        }
    }

    private val length: Float
        get() = vans.sumOf { it.attachX.toDouble() }.toFloat()

    fun getReleasingBoostSteam(): Boolean = releasingBoostSteam

    fun getOnBoostSteamChange(): Signal<Boolean> = onBoostSteamChange

    fun releaseBoostStream(ms: Long) {
        boostSteamTimeout = ms
        if (releasingBoostSteam) return
        releasingBoostSteam = true
        onBoostSteamChange.dispatch(true)
    }

    fun isStopped(): Boolean = state == 1 || state == TrainKt.STATE_STATION_STOP

    override fun doStageAdded() {
        super.doStageAdded()
        context.ticker.onTick.add(tickListener)
    }

    override fun doStageRemoved() {
        context.ticker.onTick.remove(tickListener)
        super.doStageRemoved()
    }

    override fun tick(dt: Long) {
        when (state) {
            0 -> move(dt)
            TrainKt.STATE_STATION_STOP -> {
                stateTimeout -= dt
                if (stateTimeout <= 0) {
                    state = TrainKt.STATE_IGNITION
                    stateTimeout = steamIgnitionTimeout
                    releaseBoostStream(TrainKt.STOP_STEAM_BOOST_MS + steamIgnitionTimeout)
                }
            }
            TrainKt.STATE_IGNITION -> {
                stateTimeout -= dt
                if (stateTimeout <= 0) start()
            }
        }
        if (releasingBoostSteam) {
            boostSteamTimeout -= dt
            if (boostSteamTimeout <= 0) {
                releasingBoostSteam = false
                onBoostSteamChange.dispatch(false)
            }
        }
        for (van in vans) van.tick(dt)
    }

    private fun move(dt: Long) {
        val ax = getPreferredAx()
        val stopX = preciseStopX
        if (!stopX.isNaN()) {
            // Brakes with the same acceleration, so that v * v / (2 * ax) is the way left.
            val way = (stopX - x) * directionSign
            if (way <= vx * vx / (2 * ax)) {
                vx = (vx - ax * dt).coerceAtLeast(0f)
                if (vx == 0f || way <= 0f) {
                    x = stopX
                    vx = 0f
                    preciseStopX = Float.NaN
                    stateTimeout = stationStopTimeout
                    state = TrainKt.STATE_STATION_STOP
                    return
                }
            } else if (vx < preferredVx) {
                vx = (vx + ax * dt).coerceAtMost(preferredVx)
            }
        } else if (vx < preferredVx) {
            vx = (vx + ax * dt).coerceAtMost(preferredVx)
        }
        x += vx * dt * directionSign
        // Gone once the last car is past the far edge.
        val tail = x - length * directionSign
        if (directionSign > 0 && tail > rightBorderX || directionSign < 0 && tail < leftBorderX) {
            exited()
        }
    }
}
