/*
 * Runs a floating ghost actor that fades in once start() is called, bobs around its start height,
 * and fades out and reports completion when its life timer runs out. The per-frame tick does all
 * the work: it eases alpha toward targetAlpha, counts lifeTimerMs down, applies vy to flyAltitude
 * and adds a sine bob to worldY. A tap calls wingsFlap, which sets a negative vy and adds life
 * time, then plays a random sound panned and attenuated by the ghost's position. Light changes in
 * the landscape context recompute the color transforms and the fade target, and once alpha reaches
 * 0 while inactive, finish() dispatches onFinish and tick stops working.
 */
package yo.lib.gl.effects.halloween

import color.ColorTransformUtil
import math.MathUtils
import rs.lib.mp.event.Signal
import observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiEvent
import app.random.RandomUtil
import random.RandomSource
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.PI

class Ghost(landscapeView: LandscapeView, container: DisplayObject, name: String) : LandscapeActor(landscapeView, container) {

    private var active: Boolean = false
    /**
     * Both children must exist in the container, because the cast throws during construction when
     * either lookup returns null.
     */
    private val body: DisplayObject = this.container.getChildByNameOrNull("body") as DisplayObject
    private val face: DisplayObject = this.container.getChildByNameOrNull("face") as DisplayObject
    @JvmField
    var lifeDelayMs = 5000f
    /**
     * State moves from IDLE to FLOAT in start() and to FINISH in finish(), and FINISH makes tick
     * return at once.
     */
    private var state = IDLE
    @JvmField
    var onFinish = Signal<ActorEvent>()
    @JvmField
    var applyLightToBody = true
    @JvmField
    var applyLightToFace = false
    /**
     * Remaining life in ms; -1 marks a timer that has not started or has run out.
     */
    private var lifeTimerMs = -1f
    private var bodyAlpha = 1f
    private var targetAlpha = 1f
    /**
     * Alpha change per ms, so a fade from 0 to the daytime target 0.7 takes 3500 ms.
     */
    private val alphaSpeed = 0.0002f
    private var baseY = 0f
    private var flyAltitude = 0f
    private var yPhase = 0f
    /**
     * Added once per tick whatever deltaMs is, so one bob cycle takes 100 ticks.
     */
    private val yPhaseSpeed = 0.01f
    @JvmField
    var identityVolumeZ = Float.NaN
    private val colorTransform = ColorTransformUtil.createIdentity()
    private val airColorTransform = ColorTransformUtil.createIdentity()
    private val tapListener = TapListener()
    var tapSoundNames = arrayOf("man_laugh-01", "woman_laugh-01", "dog-08", "horse_neigh-01", "sheep1")
    private val tapHandler = object : TapListener.TapHandler() {
        override fun handle(e: PixiEvent) {
            wingsFlap()
            makeTapSound()
        }
    }
    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent) {
            val delta = e.delta as LandscapeContextDelta
            if (delta.all || delta.light) {
                updateLight()
            }
        }
    }

    init {
        this.name = name
        isInteractive = true
        body.alpha = 0.6f
        landscapeView.context.onChange.add(onLandscapeContextChange)
        // The ghost starts inactive, so this sets targetAlpha to 0 and it stays invisible until
        // start() runs.
        updateLight()
        alpha = 0f
        tapListener.start(this, tapHandler)
    }

    private fun finish() {
        // Drops the bob offset by restoring baseY, then notifies listeners; tick ignores
        // everything after this.
        worldY = this.baseY
        state = FINISH
        onFinish.dispatch(ActorEvent("ghost", this))
    }

    private fun makeTapSound() {
        val sp = landscapeView.context.soundPlayer ?: return
        val name = "yolib/" + RandomUtil.randomElement(tapSoundNames)
        // Maps screenX across the view's width to a pan of -1..1, so x = 0 gives -1.
        val pan = screenX / landscapeView.width * 2 - 1
        if (identityVolumeZ == -1f) throw Error("identityVolumeZ is not defined")
        // Volume falls with the square of depth and is scaled by a random factor below 0.1, so at
        // worldZ = 2 × identityVolumeZ it stays under 0.025.
        val volume = identityVolumeZ * identityVolumeZ / (worldZ * worldZ) * (RandomSource.nextFloat() * 0.1f)
        sp.playSound(name, volume, pan)
    }

    private fun updateFade() {
        val sky = landscapeView.context
        // The target is 1 at night and 0.7 by day, and 0 once inactive, which starts the fade-out.
        targetAlpha = (if (sky.isNight) 1f else 0.7f)
        if (!active) targetAlpha = 0f
    }

    private fun updateLight() {
        var sd = distance
        // When distance is NaN, worldZ divided by the projector zoom is used instead.
        if (sd.isNaN()) {
            sd = worldZ / landscapeView.projector.zoom
        }

        val lc = landscapeView.context
        lc.computeColorTransform(colorTransform, sd)
        lc.computeColorTransform(airColorTransform, sd, "light")
        // Body and face each take either the full light transform or the one computed with
        // "light", and the two flags pick which.
        body.colorTransform = if (applyLightToBody) this.colorTransform else this.airColorTransform
        body.alpha = this.bodyAlpha
        face.colorTransform = if (applyLightToFace) this.colorTransform else this.airColorTransform
        face.alpha = 1f
        updateFade()
    }

    override fun doDispose() {
        landscapeView.context.onChange.remove(onLandscapeContextChange)
        tapListener.stop()
        super.doDispose()
    }

    fun setBodyAlpha(value: Float) {
        bodyAlpha = value
        body.alpha = value
    }

    /**
     * Must run before the first tick, because otherwise the -1 timer runs out at once and, with
     * alpha 0, the ghost finishes. It also captures worldY as the baseY for bobbing.
     */
    fun start() {
        state = Ghost.FLOAT
        active = true
        lifeTimerMs = lifeDelayMs
        baseY = worldY
        flyAltitude = 0f
        vy = 0f
        updateLight()
    }

    override fun tick(deltaMs: Long) {
        super.tick(deltaMs)
        if (state == FINISH) return
        // Steps alpha toward the target and snaps to it on overshoot; reaching 0 while inactive
        // ends the ghost. For example, deltaMs 16 gives da 0.0032.
        if (alpha != targetAlpha) {
            var da = alphaSpeed * deltaMs
            if (targetAlpha < alpha) da = -da
            alpha += da
            if ((da > 0) == (alpha > targetAlpha)) {
                alpha = targetAlpha
                if (targetAlpha == 0f && !active) {
                    finish()
                }
            }
        }
        if (state == FINISH) return
        // When life runs out the ghost goes inactive and fades toward 0, and if it is already
        // invisible it finishes at once.
        lifeTimerMs -= deltaMs
        if (lifeTimerMs < 0) {
            lifeTimerMs = -1f
            active = false
            if (alpha == 0f) {
                finish()
                return
            }
            else {
                updateFade()
            }
        }
        val vs = landscapeView.vectorScale
        if (vy != 0f) {
            // vy grows each frame by a term scaled by zScale and vectorScale; flyAltitude is
            // clamped at 0 and vy is cleared whenever it sits there.
            vy += zScale * 0.00002f * vs * deltaMs
            val dy = vy * deltaMs
            flyAltitude = MathUtils.max(0f, flyAltitude + dy)
            if (flyAltitude == 0f) {
                vy = 0f
            }
        }
        yPhase = (yPhase + yPhaseSpeed) % 1
        // The bob amplitude is 10 × zScale × vectorScale, and it is subtracted from baseY together
        // with flyAltitude.
        worldY = (baseY - (flyAltitude + Math.sin(yPhase * PI * 2) * 10f * zScale * vs)).toFloat()
    }

    /**
     * Pushes the ghost upwards and extends its life time.
     */
    fun wingsFlap() {
        vy = (-0.15 * zScale * landscapeView.vectorScale).toFloat()
        // active is left unchanged, so this only lengthens life while the timer is still running.
        lifeTimerMs += 5000f
    }

    companion object {
        private const val IDLE = 0
        private const val FLOAT = 1
        private const val FINISH = 2
    }
}
