/*
 * Places one horse actor in a landscape container, moves it along a horizontal strip bounded by
 * area.panX and area.durationMs, and reacts to taps with sounds and scripted poses. doStart builds
 * the sound, timers and tap handling. doAttach then adds the horse and arms the exit timer, so
 * doStart has to run first because doAttach reads the lateinit timers. Scripts are handed to the
 * horse with runNextScript, and their finish callbacks lead back to idling, the exit timer or the
 * press counter. While walkScript or pendingScript is set, the control-point edge check is
 * skipped.
 */
package actor

import app.common.Log2
import app.common.Orientation
import app.horse.HorseActor
import app.random.RandomUtil
import app.sound.DelayTimer
import app.task.FloatProvider
import observable.LandscapeContextDelta
import random.RandomSource
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.ChildAdder
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Stage
import rs.lib.mp.script.Script
import rs.lib.mp.script.SequenceScript
import scripts.HorseCallScript
import scripts.HorseIdleScript
import scripts.HorseStandScript
import scripts.HorseTurnScript
import scripts.HorseWalkScript
import scripts.PendingHorseScript
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.sound.HorseSound
import kotlin.math.max
import kotlin.math.min

class WalkingHorsePart(myHost: HorseHost, area: CropParams, role: Int, clipSet: Array<MovieClip>, name: String? = null, tag: String? = null):
    LandscapePart(name, tag) {
    private val host = myHost
    /**
     * JvmName renames the generated getter so it does not clash on the JVM with the explicit
     * getArea() below; the same holds for horse and getHorse().
     */
    @get:JvmName("areaValue")
    val area: CropParams
    @get:JvmName("horseValue")
    val horse: HorseActor
    private var horseName = "Millie"
    private var color = 0xFFFFFF
    private var scale = 1.0f
    private val interactionManager = TapListener()

    private val clickListener = object : TapListener.TapHandler() {
        override fun handle(e: PixiEvent) {
            e.consumed = true
            var sound: String? = null
            // Role 0 plays a leftSounds entry about one tap in twenty and a centerSounds entry
            // otherwise; role 1 always uses rightSounds; any other role leaves sound null, which
            // is passed to playSound as is.
            if (horse.role == 0) {
                sound = if (RandomSource.random.nextFloat() < 0.05) {
                    RandomUtil.randomElement(HorseSound.sounds.leftSounds)
                } else {
                    RandomUtil.randomElement(HorseSound.sounds.centerSounds)
                }
            } else if (horse.role == 1) {
                sound = RandomUtil.randomElement(HorseSound.sounds.rightSounds)
            }
            horseSound?.playSound(sound)
            // Restarting the 5000 ms timer on every tap means pressCount is cleared only after
            // five seconds pass with no tap.
            resetPressCountTimer.reset()
            resetPressCountTimer.start()
            // Within that window the first tap queues a call script repeated 3 times over 8000 ms
            // and the second only plays a sound. The third or later tap, or any tap while a stand
            // script is active, goes to startWalkScript, which prolongs a running stand script
            // instead of starting another.
            pressCount++
            if (pressCount > 2 || walkScript != null) {
                startWalkScript()
            } else if (pressCount == 1) {
                val script = HorseCallScript(horse)
                script.repeat = 3
                script.duration = 8000L
                script.onFinishCallback = standListener
                horse.runNextScript(script)
            }
        }
    }

    /**
     * Only a script that reports isComplete leads to idling.
     */
    private val standListener = object : Script.OnFinishCallback {
        override fun onEvent(script: Script) {
            if (!script.isComplete) return
            startIdle()
        }
    }

    /**
     * Ends a stand script from startWalkScript: clearing walkScript re-enables the edge checks and
     * lets doPlay restart the exit timer again, and tap counting starts over.
     */
    private val arrivalListener = object : Script.OnFinishCallback {
        override fun onEvent(script: Script) {
            if (!script.isComplete) return
            walkScript = null
            pressCount = 0
            startIdle()
            startExitTimer()
        }
    }

    private val exitTimerListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            walkOut()
        }
    }

    private val resetPressCountListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            pressCount = 0
        }
    }

    // On each control point, checks whether the horse has reached an edge of its area
    private val areaCheckListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            if (walkScript != null) return
            if (pendingScript != null) return
            // Example with unitScale and vectorScale both 2 and panX 100: w is 100. When
            // area.enabled is set, a horse facing direction 1 is reported once screenX drops to
            // (100 - 50) * 2 = 100. Otherwise it gets a pending script as soon as screenX - 100 is
            // below 200. Direction 2 mirrors this on durationMs, keyed on area.locked.
            val w = horse.unitScale * 50
            if (horse.direction == 1) {
                if (area.enabled) {
                    if (horse.screenX <= (area.panX - horse.unitScale * 50 / 2) * vectorScale) {
                        reportToHost()
                    }
                } else {
                    if (horse.screenX - w < area.panX * vectorScale) {
                        startPendingScript()
                    }
                }
            } else {
                if (area.locked) {
                    if (horse.screenX >= (area.durationMs + horse.unitScale * 50 / 2) * vectorScale) {
                        reportToHost()
                    }
                } else {
                    if (horse.screenX + w > area.durationMs * vectorScale) {
                        startPendingScript()
                    }
                }
            }
        }
    }

    /**
     * Clearing pendingScript once it completes re-enables the edge checks.
     */
    private val pendingScriptListener = object : Script.OnFinishCallback {
        override fun onEvent(script: Script) {
            if (!script.isComplete) return
            pendingScript = null
            startIdle()
        }

    }

    /**
     * Both timers are created in doStart; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var exitTimer: DelayTimer
    private lateinit var resetPressCountTimer: DelayTimer
    private var pressCount = 0
    private var savedWorldY = 0f
    private var walkScript: HorseStandScript? = null
    private var pendingScript: PendingHorseScript?  = null
    private var horseSound: HorseSound? = null
    private var disposeCount = 0

    override fun doAttach() {
        initHorse()
        horse.isPlay = play
        horseSound?.isPlay = play
        horseSound?.start()
        startExitTimer()
    }

    override fun doDetach() {
        exitTimer.stop()
        removeFromStage()
    }

    override fun doDispose() {
        // Timer listeners, tap handling and sound exist only after doStart, so they are released
        // only for a started part; the horse is disposed in every case.
        disposeCount++
        if (isStarted) {
            interactionManager.stop()
            horseSound?.dispose()
            exitTimer.event.removeListener(exitTimerListener)
            resetPressCountTimer.event.removeListener(resetPressCountListener)
        }
        horse.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // When neither all nor size changed, only a light change matters; other changes go through
        // update, where tryWalkOut does nothing because canWalkOut returns false.
        if (!delta.all && !delta.size) {
            if (delta.lightChanged) {
                updateLight()
            }
            return
        }
        update()
    }

    override fun doPlay(play: Boolean) {
        horse.isPlay = play
        horseSound?.isPlay = play
        // Pausing stops the exit timer. Resuming draws a fresh delay instead of continuing the old
        // one, and only when the horse is shown and no stand script runs, since arrivalListener
        // restarts the timer itself.
        if (!play) {
            exitTimer.stop()
            return
        }
        if (isOnStage()) {
            if (walkScript == null) {
                startExitTimer()
            }
        }
    }

    override fun doStart() {
        val sound = HorseSound(soundManager, horse.role)
        // Pan runs from -1 at screenX 0 through 0 at mid-view to 1 at view.width; with an 800-wide
        // view, screenX 200 gives 200 / 800 * 2 - 1 = -0.5.
        sound.setPan(object: FloatProvider {
            override fun run(): Float {
                return horse.screenX / view.width * 2f - 1f
            }
        })
        horseSound = sound
        // scale is read only here, so setScale affects the horse only if called before the part
        // starts.
        horse.scale = scale * vectorScale
        horse.unitScale = vectorScale
        var w = horse.unitScale * 50
        var h = horse.unitScale * 50
        // The hit area is a 50-unit square centered on the horse; with vectorScale 2 it is
        // Rect2(-50, -50, 100, 100).
        horse.setHitRect(Rect2(-w / 2, -h / 2, w, h));
        // The 1000 ms delay is replaced by startExitTimer before the timer is ever started.
        exitTimer = DelayTimer(1000L, 1)
        exitTimer.event.addListener(exitTimerListener)
        resetPressCountTimer = DelayTimer(5000L, 1)
        resetPressCountTimer.event.addListener(resetPressCountListener)
        interactionManager.start(horse, clickListener)
        horse.setInteractive(true)
    }

    private fun initHorse() {
        if (isOnStage()) return
        // Name and color are reset on every attach, so a color from setColor lasts only until the
        // next attach; role 0 gets another name and color when context.day is a weekend.
        horseName = "Millie"
        color = 0xFFFFFF
        if (horse.role == 0) {
            val calendarDay = context.day
            if (calendarDay.isWeekend()) {
                horseName = "Billy"
                color = 0xBF9260
            }
        }
        val animator = createAnimator()
        animator.addToTarget(horse)
        horse.onControlPoint.addListener(areaCheckListener)
        updateLight()
    }

    private fun update() {
        tryWalkOut()
        updateLight()
    }

    private fun updateLight() {
        val colorTransform = Stage.colorTransformHolder.get().v
        context.applyLight(colorTransform, distance, "ground", color)
        horse.colorTransform = colorTransform
    }

    fun setHorseName(value: String) {
        horseName = value
    }

    fun walkIn() {
        // A strip with enabled false is entered in direction 1, a locked one in
        // Orientation.toRotation of a random side, any other in direction 2; a result of 0 aborts
        // with a warning.
        var g_direction = 0
        when {
            !area.enabled -> {
                g_direction = 1
            }
            area.locked -> {
                g_direction = Orientation.toRotation(pickSide())
            }
            else -> {
                g_direction = 2
            }
        }
        if (g_direction == 0) {
            Log2.warning("WalkingHorsePart.walkIn(), no entrance")
            return
        }
        // f in [0, 100) is how far, before scaling, the horse walks inward before idling.
        val f = RandomSource.random.nextFloat() * 100f
        horse.direction = g_direction
        val stage = landscape.requireStage()
        // The horse starts just outside the visible stage, but not farther than 25 units beyond the area
        var startX = if (g_direction == 2) {
            // The stage corner is converted into container coordinates so startX is in the same
            // space as horse.screenX.
            tmpPoint.set(0f, 0f)
            stage.localToGlobal(tmpPoint, tmpPoint)
            container.globalToLocal(tmpPoint, tmpPoint)
            max((area.panX - 25) * vectorScale, tmpPoint.x - 25f * vectorScale)
        } else {
            tmpPoint.set(stage.width, 0f)
            stage.localToGlobal(tmpPoint, tmpPoint)
            container.globalToLocal(tmpPoint, tmpPoint)
            min((area.durationMs + 25) * vectorScale, tmpPoint.x + 25f * vectorScale)
        }
        horse.screenX = startX
        horse.headDown = false
        // Example: direction 2, vectorScale 2, startX 150 and f 40 give endX 150 + 80 = 230;
        // direction 1 subtracts instead.
        val endX = if (g_direction == 2) startX + f * vectorScale else startX - f * vectorScale
        val script = SequenceScript()
        val walkScript2 = HorseWalkScript(horse)
        walkScript2.setEndX(endX)
        script.add(walkScript2)
        script.add(HorseIdleScript(horse));
        horse.runScript(script)
        startExitTimer()

    }

    fun walkOut() {
        val dir = pickSide()
        if (dir == 0) {
            Log2.warning("WalkingHorsePart.walkOut(), no entrance")
            return
        }
        val script = SequenceScript()
        val turnScript = HorseTurnScript(horse)
        turnScript.mode = 4
        script.add(turnScript)
        val walkScript2 = HorseWalkScript(horse)
        // The target lies one unscaled unit beyond the threshold that areaCheckListener compares
        // against for reportToHost: past panX for side 1, past durationMs for side 2.
        val exitX = (if (dir == 1) area.panX - horse.unitScale * 50 / 2 - 1f else area.durationMs + horse.unitScale * 50 / 2 + 1f) * vectorScale
        walkScript2.setTargetX(exitX)
        script.add(walkScript2)
        // The whole sequence is queued, so the horse turns before walking out.
        horse.runNextScript(script)
    }

    fun startIdle() {
        // All three finish callbacks in this class return the horse to idling through here.
        val script = HorseIdleScript(horse)
        horse.runNextScript(script)
    }

    private fun startWalkScript() {
        if (walkScript != null) {
            walkScript?.prolong()
            return
        }
        val script = HorseStandScript(horse)
        script.setMode(3)
        // The current worldY becomes the stand target; the exit timer is stopped until
        // arrivalListener restarts it.
        savedWorldY = horse.worldY
        script.setTargetY(savedWorldY)
        script.onFinishCallback = arrivalListener
        horse.runNextScript(script)
        exitTimer.stop()
        walkScript = script
    }

    private fun createAnimator(): ChildAdder {
        return ChildAdder(container)
    }

    private fun reportToHost() {
        host.reportHorse(this)
    }

    private fun startPendingScript() {
        // An earlier pending script is cancelled before the new one is run, so only one is
        // tracked; the local shadows the field until stored at the end.
        pendingScript?.cancel()
        val pendingScript = PendingHorseScript(horse)
        pendingScript.onFinishCallback = pendingScriptListener
        horse.runNextScript(pendingScript)
        this.pendingScript = pendingScript
    }

    private fun isOnStage(): Boolean {
        // Any parent counts as being on stage; initHorse, removeFromStage, doPlay and tryWalkOut
        // rely on this.
        return horse.parent != null
    }

    private fun removeFromStage() {
        if (!isOnStage()) return
        // The listener is removed before the disposed check, so it is gone even when that check
        // throws.
        horse.onControlPoint.removeListener(areaCheckListener)
        if (horse.isDisposed) {
            throw RuntimeException("Horse is already disposed")
        }
        container.removeChild(horse)
    }

    private fun startExitTimer() {
        // Delay of 10 to 15 minutes, in seconds
        val interval = RandomUtil.randomInt(10, 15) * 60f
        exitTimer.setDelay((interval * 1000f).toLong())
        exitTimer.reset()
        exitTimer.start()
    }

    private fun pickSide(): Int {
        // Returns 1 or 2 with equal chance, never 0.
        return if (RandomSource.random.nextFloat() < 0.5) {
            1
        } else {
            2
        }
    }

    private fun tryWalkOut() {
        if (canWalkOut()) {
            if (!isOnStage()) {
                return
            }
            walkOut()
        }
    }

    // Walking out on landscape context changes is disabled
    private fun canWalkOut(): Boolean {
        return false
    }

    companion object {}

    init {
        this.area = area
        // Kotlin runs this block after the property initializers above it and before tmpPoint
        // below is created, so tmpPoint must not be used here.
        this.horse = HorseActor(role, clipSet)
        this.distance = 1000f
        this.horse.name = "horse"
    }

    private val tmpPoint = PointF2()

    fun placeRandomly() {
        // Direction 1 puts the horse in the half toward durationMs, direction 2 in the half toward
        // panX; with panX 100 and durationMs 500 the midpoint is (500 - 100) / 2 + 100 = 300,
        // giving 300..500 or 100..300 before vectorScale.
        val dir = if (RandomSource.random.nextFloat() < 0.5f) 1 else 2
        horse.direction = dir
        horse.headDown = true
        var screenX: Float
        if (dir == 1) {
            screenX = RandomUtil.randomBetween((area.durationMs - area.panX) / 2f + area.panX, area.durationMs.toFloat())
        }
        else {
            screenX = RandomUtil.randomBetween(area.panX.toFloat(), (area.durationMs - area.panX) / 2f + area.panX)
        }
        horse.worldX = screenX * vectorScale
    }

    fun setScale(value: Float) {
        scale = value
    }

    fun getArea(): CropParams {
        return area
    }

    fun getHorse(): HorseActor {
        return horse
    }

    fun setColor(color: Int) {
        this.color = color
    }


}
