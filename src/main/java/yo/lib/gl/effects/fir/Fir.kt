/*
 * Animates a fir tree built from the children of a display container. On construction the children
 * are sorted into one garland bulb group, snow layers (shown and kept only when inside) and branch
 * sprays, with the trunk left as is. While playing, each tick advances every spray's phase and
 * sets its rotation from a sine, both scaled by factors that setWindSpeedMs derives from wind
 * magnitude. A Stick built on the container gets a signed wind force and runs its timer only while
 * playing with nonzero wind. The isPlay setter and setWindSpeedMs both refresh that timer, and
 * dispose releases the stick, tick listener, garland and sprays.
 */
package yo.lib.gl.effects.fir

import app.sound.ClockController
import app.common.DebugFlags
import sky.light.BulbGroup
import app.util.FloatMath
import physics.Stick
import app.random.RandomUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtils
import app.town.seasonal.SeasonalDecorController
import text.StringUtils
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin

class Fir(private val container: DisplayContainer, val ticker: ClockController, isInside: Boolean, val newYearMonitor: SeasonalDecorController) {
    /**
     * The setter returns early on an unchanged value, so the tick listener is never added twice;
     * it passes the state on to the garland and every spray before switching the tick
     * subscription.
     */
    var isPlay = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            garland?.setPlaying(value)
            for (i in sprays) {
                i.setPlay(value)
            }
            validateTimer()
            if (value) {
                ticker.onTick.add(tick)
            } else {
                ticker.onTick.remove(tick)
            }
        }
    /**
     * Both factors stay 0 until setWindSpeedMs first changes the wind, so until then every spray's
     * rotation is 0 and its phase does not advance.
     */
    private var amplitudeFactor = 0f
    private var speedFactor = 0f
    private val stick: Stick
    private val sprays = ArrayList<FirSpray>()
    private val snows = ArrayList<DisplayObject>()
    private var garland: BulbGroup? = null
    private val tick: EventListener<Event>

    private var windSpeedMs: Float = 0f

    fun setWindSpeedMs(windSpeed: Float) {
        if (windSpeedMs == windSpeed) {
            return
        }
        windSpeedMs = windSpeed
        val a = abs(windSpeed)
        // Only the wind magnitude feeds the spray factors, so east and west winds sway the
        // branches alike; the sign is used only for the stick force.
        speedFactor = FloatMath.mapRange(a, 2f, 10f, 0.1f, 1f)
        amplitudeFactor = FloatMath.mapRange(a, 2f, 10f, 0.2f, 1f)
        validateTimer()
        updateStickForce()
    }

    init {
        stick = Stick(container)
        stick.name = container.name
        stick.setStiffness(20f)
        stick.setDamping(0.9f)
        stick.weight = 10f
        val branches = ArrayList<DisplayObject>()
        val n = container.children.size
        for (i in 0 until n) {
            val child = container.getChildAt(i)
            if (child.name == "garland") {
                // Only the first child named "garland" becomes the bulb group, and it starts in
                // the current play state; any later garland child is skipped without becoming a
                // branch.
                if (garland == null) {
                    val c = BulbGroup(child as DisplayContainer, ticker)
                    c.attach(newYearMonitor)
                    c.setPlaying(isPlay)
                    garland = c
                }
                continue
            }
            // Children named "snow..." are snow layers, the others except the trunk are branches
            if (!StringUtils.equals(child.name, "trunk")) {
                // A non-trunk child without a name throws here.
                val name = checkNotNull(child.name) { "Required value was null." }
                // Index 0 means the name starts with "snow".
                if (name.indexOf("snow") == 0) {
                    // Outside snow is hidden and not kept, so updateLight never recolors it.
                    child.setVisible(isInside)
                    if (isInside) {
                        snows.add(child)
                    }
                } else {
                    branches.add(child)
                }
            }
        }
        for (i in branches) {
            val spray = FirSpray(this, i, isInside)
            // Each spray gets its own random speed, so branches sway out of step with each other.
            spray.speed = RandomUtil.randomBetween(0.5f, 1f)
            spray.amplitude = 2f
            sprays.add(spray)
        }
        tick = object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                val delta = ticker.delayTime
                val n = sprays.size
                for (i in 0 until n) {
                    val spray = sprays[i]
                    // Degrees per tick are speed * speedFactor * delta * 0.2, converted to radians
                    // and slowed by the debug factor; for speed 1, speedFactor 1 and delta 16 this
                    // gives 3.2 degrees, about 0.0559 rad.
                    val deltaPhase: Float = (spray.speed * speedFactor * delta * 0.2 * PI / 180 / DebugFlags.slowMotionFactor).toFloat()
                    spray.phase += deltaPhase
                    // The rotation swings between -amplitude * amplitudeFactor and +amplitude *
                    // amplitudeFactor; with amplitude 2 and factor 0.5 that is ±1.
                    spray.setRotation((sin(spray.phase.toDouble()) * spray.amplitude * amplitudeFactor).toFloat())
                }
            }
        }
    }

    private fun updateStickForce() {
        // The force grows as 1.2 * |wind|^1.5 and keeps the wind's sign; wind -4 gives 1.2 * 8 =
        // 9.6, negated to -9.6.
        var f: Float = (1.2f * abs(windSpeedMs).toDouble().pow(1.5)).toFloat()
        if (windSpeedMs < 0) {
            f = -f
        }
        stick.setForce(f)
    }

    private fun validateTimer() {
        // The stick runs only while playing with nonzero wind. The play setter and wind changes
        // both refresh the timer state.
        val isOn = isPlay && windSpeedMs != 0f
        stick.setTimerOn(isOn)
    }

    fun dispose() {
        stick.dispose()
        ticker.onTick.remove(tick)
        garland?.detach()
        garland = null
        sprays.forEach { i -> i.dispose() }
    }

    /**
     * The trunk takes ct, the kept snow layers take rim, each spray takes all three transforms,
     * and the garland takes garlandCt with the night flag.
     */
    fun updateLight(ct: FloatArray, rim: FloatArray, garlandCt: FloatArray, isNight: Boolean) {
        DisplayUtils.setColorTransform(container.getChildByNameOrNull("trunk"), ct)
        for (x in snows) {
            DisplayUtils.setColorTransform(x, rim)
        }
        for (spray in sprays) {
            spray.updateLight(ct, rim, garlandCt, isNight)
        }
        garland?.setColorTransform(garlandCt, isNight)
    }
}
