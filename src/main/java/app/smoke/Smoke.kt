/*
 * Runs a smoke plume as pooled SmokeParticle puffs driven by a fixed-step DelayTimer. Each tick
 * advances a simulated clock by the timer delay, applies any fade and wind stepping, then advances
 * puffs, pooling finished ones and spawning new ones after a random delay. A WindGenerator
 * receives a target speed with gust settings derived from it, and its change events refresh
 * windForce. Changes to temperature or wind call updatePuffs2 so every live puff reacts, populate
 * pre-simulates a warm-up so the plume appears fully formed, and fadeIn and fadeOut ramp the
 * alpha.
 */
package app.smoke

import app.common.App
import app.common.DebugFlags
import app.common.FloatRange
import app.common.Log2
import app.random.RandomUtil
import app.random.random
import app.sound.DelayTimer
import app.util.FloatMath
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.RenderTextureDrawer
import rs.lib.mp.pixi.TextureSprite
import wind.WindGenerator
import kotlin.math.roundToInt

abstract class Smoke(puffSubTextures:Array<RenderTextureDrawer>, container:DisplayContainer?):DisplayContainer() {
    var targetWindSpeed = 0f
        private set
    var temperature: Float = 0f
        set(value) {
            field = value
            updatePuffs2()
        }
    /**
     * Reads the generator's current gusting speed, not the value last set.
     */
    var windSpeed:Float
        get() = windGenerator.getCurrentSpeed()
        set(value) {
            if (value.isNaN()) {
                Log2.logSevere("Smoke.setWindSpeed(), windSpeed is Float.NaN")
            }
            else {
                if (targetWindSpeed == value) return
                targetWindSpeed = value
                // Without lerping the wind jumps straight to the target; with it, updateWindLerp
                // steps it on later ticks.
                if (currentWind != targetWindSpeed && !windLerpEnabled) {
                    currentWind = targetWindSpeed
                }
                applyWind(currentWind)
                updatePuffs2()
            }
        }
    var play:Boolean
        get() = clock.isRunning()
        set(value) {
            if (clock.isRunning() == value) return
            if (value) clock.start() else clock.stop()
            windGenerator.setPlaying(value)
            // Starting while emitting spawns one puff at once instead of waiting for the next
            // tick.
            if (value) {
                if (emitting) {
                    spawnPuff(currentMs)
                }
            }
        }
    var angle = 0f
    private var fadeProgress = 0f
    private var windLerpEnabled = false
    protected var currentWind = 0f
    /**
     * Simulated ms of the next spawn; −1 means spawn on the next update.
     */
    private var nextSpawnMs = 0L
    var windForce = 0f
    var sway = 0f
    private val puffTextures: Array<RenderTextureDrawer> = puffSubTextures
    private val container: DisplayContainer? = container
    val frameMs:Float
        get() = clock.getDelay().toFloat()
    /**
     * With density 1 the delay is 66 ms, giving about 15 fps.
     */
    val fps:Float
        get() = (1000 / frameMs)
    var emitting = true
    private val activePuffs = ArrayList<SmokeParticle>()
    private var puffPool = ArrayList<SmokeParticle>()
    var spawnDelayRange = FloatRange(100f, 400f)
    /**
     * updatePuffs2 overwrites this with round(intensity × 0.05), which is 0 for any intensity
     * below 10.
     */
    var phase = 0.2f
    var intensity = 1f
    var spawnDelayMs = 500L
    var baseDurationMs = 1000L
    var intensityRate = 0.05f
    var puffSizeRange = FloatRange(0.1f, 0.15f)
    var scaleSpeed = 0.1f
    var speedScale = 1f
    var useWind = true
    var windFactor = 0.34f
    /**
     * Fps is 15 frames per second (time step 66 ms).
     */
    protected var clock =  DelayTimer((DebugFlags.density * 66.666664f).toLong())
    /**
     * Stays NaN until fadeIn, fadeOut or populate sets it, and onTick skips fading while it is
     * NaN.
     */
    private var fadeStep = Float.NaN
    var offset = PointF2()
    /**
     * Simulated time, advanced by the timer delay per tick rather than by wall-clock time.
     */
    private var currentMs = 0L
    private val clockListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            onTick()
        }
    }
    private val windGenerator =  WindGenerator()
    private val onGeneratorWindSpeed = EventListener<Any?> { onGeneratorWindSpeedChange(it) }

    init {
        windGenerator.setSmoothness(5f)
        clock.onTick.add(clockListener)
        windGenerator.onChange.add(onGeneratorWindSpeed)
        currentMs = App.getTimeMillis()
        updatePuffs2()
    }
    override fun doBeforeChildrenDispose() {
        releasePuffs()
        clock.dispose()
        clock.onTick.remove(clockListener)
        windGenerator.onChange.remove(onGeneratorWindSpeed)
        windGenerator.dispose()
    }

    /**
     * Recycles all puffs, snaps the wind to its target, shows the plume at full alpha with fading
     * halted, then replays ticks from currentMs minus the warm-up up to currentMs; defaults with a
     * 66 ms delay replay about 318 ticks, and more than 500 are cut to 200.
     */
    fun populate() {
        recycleAllPuffs()
        currentWind = targetWindSpeed
        fadeProgress = 1f
        fadeStep = 0f
        nextSpawnMs = -1L
        updatePuffs2()
        val durationMs = computeWarmupMs()
        val deltaMs = clock.getDelay()
        var n = (durationMs.toFloat() / deltaMs).roundToInt()
        var ms = currentMs - durationMs
        if (n > 500) {
            Log2.logSevere("Smoke.populate(), too many ticks, n=" + n)
            n = 200
        }
        for (i in 0 until n) {
            ms += deltaMs
            updatePuffsAt(ms)
        }
        if (activePuffs.size > 50) {
            Log2.logSevere("Smoke.populate(), too many puffs, n=" + activePuffs.size)
        }
    }

    fun fadeIn() {
        play = true
        // Spreads 0..1 over the warm-up counted in ticks; defaults give 1 / (21000 / 66) ≈ 0.0031
        // per tick.
        fadeStep = 1 / (computeWarmupMs() / (clock.getDelay() / DebugFlags.density))
    }

    fun fadeOut() {
        if (!play) return
        // At −0.005 per tick a fade from full alpha takes 200 ticks.
        fadeStep = -0.005f
    }

    private fun computeWarmupMs(): Long {
        // With defaults: 1000 + (1 − 0) / 0.05 × 1000 = 21000 ms.
        val durationMs = baseDurationMs + (intensity - phase) / intensityRate * 1000f
        return durationMs.toLong()
    }

    protected open fun prepareUpdate() {
    }

    private fun onGeneratorWindSpeedChange(o: Any?) {
        updateWindForce()
    }

    private fun updateFade(): Boolean {
        fadeProgress += fadeStep
        if (fadeProgress > 1) {
            fadeProgress = 1f
            fadeStep = 0f
        } else if (fadeProgress <= 0) {
            // Stopping play halts the timer and generator; returning true makes onTick skip this
            // tick's puff update.
            play = false
            return true
        }
        setAlpha(fadeProgress)
        return false
    }

    private fun updatePuffs2() {
        prepareUpdate()
        phase = (intensity * 0.05f).roundToInt().toFloat()
        if (currentMs == -1L) {
            Log2.logSevere("updatePuffs(), currentMs instanceof undefined")
        }
        val n = activePuffs.size
        for (i in 0 until n) {
            val puff = activePuffs[i]
            puff.handleSmokeChange(currentMs)
        }
    }

    private fun applyWind(windSpeed: Float) {
        // Speed 3 gives gust factor 0.8 and range 1..4, while speed −3 gives range 0.25..1.
        val distanceFactor = FloatMath.mapRange(Math.abs(windSpeed), 0f, 5f, 2f, 0f)
        val max = Math.abs((5 + windSpeed) / 2)
        val min = max / 4
        val range =  WindGenerator.WindRange(min, max)
        windGenerator.setTargetSpeed(windSpeed)
        windGenerator.setGustFactor(distanceFactor)
        windGenerator.setGustRange(range)
        updateWindForce()
    }

    private fun releasePuffs() {
        val n = activePuffs.size
        for (i in 0 until n) {
            val puff = activePuffs[i]
            puff.removeFromParent()
        }
        activePuffs.clear()
    }


    private fun onTick() {
        if (currentMs == -1L) {
            Log2.logSevere("motionTick(), myCurrentMs is undefined")
        }
        currentMs += clock.getDelay()
        if (!fadeStep.isNaN()) {
            if (updateFade()) return
        }
        if (windLerpEnabled)
            updateWindLerp()
        updatePuffsAt(currentMs)
    }

    private fun updateWindForce() {
        val windSpeed = windGenerator.getCurrentSpeed()
        // Squares the speed but keeps its sign: speed −2 with windFactor 0.34 gives −1.36.
        windForce = windSpeed * Math.abs(windSpeed) * windFactor
    }

    /**
     * New puffs get a random texture and a centred pivot and are added to getContainer; pooled
     * ones only have their finished flag cleared.
     */
    private fun obtainPuff():SmokeParticle {
        if (puffPool.size == 0) {
            val texture =  TextureSprite(puffTextures[RandomUtil.randomInt(0, puffTextures.size - 1)])
            texture.setPivotX( texture.getWidth() / 2)
            texture.setPivotY( texture.getHeight() / 2)
            return SmokeParticle(texture, this).let {
                getContainer().addChild(texture)
                it
            }
        }
        else {
            return puffPool.removeAt(puffPool.size - 1).let {
                it.setFinished(false)
                it
            }
        }
    }



    private fun spawnPuff(myCurrentMs: Long) {
        val lastMs = if (myCurrentMs == -1L) App.getTimeMillis() else myCurrentMs
        val puff = obtainPuff()
        activePuffs.add(puff)
        puff.start(lastMs)
    }

    private fun updatePuffsAt(ms: Long) {
        var n = activePuffs.size
        var i = 0
        // A removed puff's slot is refilled by the next one, so i stays put to avoid skipping it.
        while (i < n) {
            val puff = activePuffs[i]
            puff.advance(ms)
            if (puff.isFinished()) {
                activePuffs.removeAt(i)
                puffPool.add(puff)
                n--
            } else {
                i++
            }
        }
        if (emitting) {
            if (nextSpawnMs == -1L || nextSpawnMs <= ms) {
                // With the default range the next spawn comes 100 to 400 ms later.
                nextSpawnMs = spawnDelayRange.random().toLong() + ms
                spawnPuff(ms)
            }
        }
    }

    private fun updateWindLerp() {
        // Steps 1 unit toward the target on each tick whose count is not a multiple of 5, and
        // stops at the target.
        val i = clock.getTickCount() % 5
        if (i == 0) return
        if (currentWind < targetWindSpeed) {
            currentWind += 1f
            if (currentWind > targetWindSpeed)
                currentWind = targetWindSpeed
            applyWind(currentWind)
        } else {
            currentWind -= 1f
            if (currentWind < targetWindSpeed)
                currentWind = targetWindSpeed
            applyWind(currentWind)
        }
        updatePuffs2()
    }

    fun recycleAllPuffs() {
        val n = activePuffs.size
        for (i in 0 until n) {
            val puff = activePuffs[i]
            puff.finish()
            puffPool.add(puff)
        }
        activePuffs.clear()
    }

    fun getContainer(): DisplayContainer {
        // Puff sprites go into the container passed in, or into this object if none was given.
        if (container != null) return container
        return this
    }
}
