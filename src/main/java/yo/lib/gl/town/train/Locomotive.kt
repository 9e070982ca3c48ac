/*
 * Adds an engine sound loop and a horn to a train vehicle. The loop is created on first use and
 * starts at maxEngineVolume. After that, every tick sets its volume from the train's speed and
 * position: it fades in over soundFadeDistance before x reaches 0 and fades out over the same
 * distance past the view width. When the vehicle is added to the stage, a horn trigger may be
 * armed at mid-screen. It fires once, when the train passes that point, and a tap also sounds the
 * horn. The isPlay setter pauses and resumes the loop, and doDispose releases it.
 */
package yo.lib.gl.town.train

import app.task.SoundClip
import app.task.SoundPool
import app.util.FloatMath
import kotlin.random.Random
import math.MathUtils
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapeView

abstract class Locomotive(train: Train, landscapeView: LandscapeView, dob: DisplayObject) : Van(train, landscapeView, dob) {

    protected abstract val maxEngineVolume: Float
    protected abstract val engineSoundPath: String
    protected abstract val hornSoundPath: String
    protected abstract val hornVolume: Float
    /**
     * NaN means no horn is pending. It holds a screen x while armed and goes back to NaN once the
     * horn has fired.
     */
    private var soundHornX = Float.NaN
    private val engineSoundLoop: SoundClip by lazy {
        SoundPool.createLoop(landscapeView.context.soundManager, engineSoundPath).apply {
            setVolume(maxEngineVolume)
        }
    }

    /**
     * Maps train.vx from 0..0.2*vectorScale onto 0..1, so the loop reaches full volume at that top
     * speed; the mapped value reaches 1 when vx equals 0.2*vectorScale.
     */
    private fun computeSpeedVolumeFactor(): Float {
        val min = 0f
        val max = landscapeView.vectorScale * 0.2f // max speed
        return FloatMath.mapRange(train.vx, min, max, 0f, 1f)
    }

    /**
     * Pans from -1 at the left edge to +1 at the right, taking screenX over the width as the fraction
     * across; the result is clamped so positions off screen stay at full left or right.
     */
    private fun updateEngineSound(): Float {
        val x = train.x
        val factor = train.screenX / landscapeView.width
        val delta = 2f * factor - 1f
        engineSoundLoop.setSpeed(MathUtils.min(1f, MathUtils.max(-1f, delta)))
        val volume = maxEngineVolume * this.computeSpeedVolumeFactor()
        // Fade-in: the volume is 0 at x = -soundFadeDistance and the full speed-scaled volume at x
        // = 0.
        var sound = FloatMath.mapRange(x, 0f - train.soundFadeDistance, 0f, 0f, volume)
        val centerX = landscapeView.width.toFloat()
        // Fade-out: the result of the first step is mapped down to 0 between the view width and
        // width + soundFadeDistance.
        sound = FloatMath.mapRange(x, centerX, centerX + train.soundFadeDistance, sound, 0f)
        engineSoundLoop.setVolume(sound)
        return x
    }

    override fun doDispose() {
        super.doDispose()
        engineSoundLoop.onRelease()
    }

    override fun doStageAddedBeforeLight() {
        super.doStageAddedBeforeLight()
        val random = Random
        // Arms the horn on about one stage-add in five, at the horizontal middle of the view.
        if (random.nextDouble() < 0.2) {
            soundHornX = landscapeView.width / 2f
        }
    }

    /**
     * The volume and pan are refreshed before unpausing and starting, so the loop resumes at the
     * train's current position and speed.
     */
    override var isPlay: Boolean
        get() = super.isPlay
        set(value) {
            super.isPlay = value
            if (value) updateEngineSound()
            engineSoundLoop.setPaused(!value)
            if (value) engineSoundLoop.start()
        }

    override fun tick(elapsed: Long) {
        updateEngineSound()
        val x = train.x
        if (!soundHornX.isNaN()) {
            // The product is positive once the train has passed the point in its direction of
            // travel. For example, directionSign -1, x 300 and soundHornX 400 give (-100)(-1) =
            // 100 > 0. The trigger is cleared first, so it fires only once.
            if ((x - soundHornX) * train.directionSign > 0) {
                soundHornX = Float.NaN
                startHornSound()
            }
        }
        super.tick(elapsed)
    }

    private fun startHornSound() {
        train.startSound(hornSoundPath, hornVolume)
    }

    /**
     * A tap sounds the horn at any time, whether or not a trigger is armed.
     */
    override fun doTapDown() {
        startHornSound()
    }

}
