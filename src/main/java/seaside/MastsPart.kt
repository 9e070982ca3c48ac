/*
 * Sways each child sprite of "masts_mc" with the wind. doAttach wraps every child in a Mast with a
 * random phase and a slightly randomised phase speed. The 33 ms timer advances each phase, rotates
 * the sprite and bobs it vertically. Sway amplitude is half the absolute wind speed, in degrees.
 * The timer runs only while playing with an absolute wind above 2, and all masts share one colour
 * transform.
 */
package seaside

import app.common.DebugFlags
import app.sound.DelayTimer
import observable.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.Stage
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.random.Random

public class MastsPart() : LandscapePart("masts_mc") {
    private var masts = arrayOf<Mast>()
    private val timer = DelayTimer(33L)
    private val maxSwayAngle = 0.034906585f
    private val tickListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val list = masts
            val n = list.size
            for (i in 0..n - 1) {
                var mast = list[i]
                // The phase step is divided by DebugFlags.density and reset to 0 once it passes
                // 2π.
                mast.angle += mast.angularSpeed / DebugFlags.density
                if (mast.angle > 2 * Math.PI) mast.angle = 0.0f
                val dob = mast.dob
                // Amplitude is in degrees and converted to radians here: amplitude 5 at sin = 1
                // gives about 0.087 rad.
                dob.rotation =
                    (mast.amplitude * Math.sin(mast.angle.toDouble()) / 180 * Math.PI).toFloat()
                // The sprite bobs within 2 units above and below its position at attach time.
                dob.y = (mast.baseY + 2 * Math.sin(mast.angle.toDouble())).toFloat()
            }
        }
    } 
    
    private fun updateSwayTimer() {
        // For example, wind -3 makes the masts sway with amplitude 1.5, while wind 2 leaves them
        // still.
        var play = isPlay && Math.abs(context.windSpeed) > 2
        if (play) timer.start() else timer.stop()
    }
    
    private fun update() {
        val windSpeed = Math.abs(context.windSpeed) / 2
        for (mast in masts) {
            mast.amplitude = windSpeed
        }
        updateLight()
        updateSwayTimer()
    }
    
    private fun updateLight() {
        // The colour transform is computed once into the stage's v and applied to every mast.
        var v = Stage.current().v
        context.computeColorTransform(v, Sea.steepPositions[0])
        for (mast in masts) {
            DisplayUtils.setColorTransform(mast.dob, v)
        }
    }
    
    override fun doAttach() {
        var c = container
        val n = c.children.size
        var result = ArrayList<Mast>()
        for (i in 0..n - 1) {
            val dob = c.getChildAt(i)
            val mast = Mast(dob)
            mast.baseY = dob.y
            val random = Random.Default
            mast.angle = (random.nextFloat() * Math.PI * 2).toFloat()
            // The phase step lies between maxSwayAngle and 1.25 times it, so masts drift out of
            // step.
            mast.angularSpeed = maxSwayAngle * (1 + random.nextFloat() / 4)
            result.add(mast)
        }
        masts = result.toTypedArray()
        update()
        timer.onTick.add(tickListener)
    }
    
    override fun doDetach() {
        // Clearing the array makes any further tick loop over nothing.
        masts = arrayOf()
        timer.onTick.remove(tickListener)
    }
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Size, full or wind changes recompute amplitude, colour and timer state. A light-only
        // change just recolours.
        if (delta.sizeChanged || delta.all || delta.wind) update()
        else if (delta.lightChanged) updateLight()
    }
    override fun doPlay(play: Boolean) {
        updateSwayTimer()
    }
}
