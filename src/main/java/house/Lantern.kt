/*
 * Hangs the lantern's display object on a Stick physics object that is pushed by the parent
 * House's wind force, and swaps between lit and unlit clips depending on night. Attaching creates
 * the stick with a random length and damping and applies the current wind, and detaching disposes
 * it. The House calls onWindSpeedChange after each wind update, and light changes in the landscape
 * context trigger updateLight.
 */
package house

import app.common.Log2
import observable.LandscapeContextDelta
import physics.Stick
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class Lantern(path: String) : LandscapePart(path) {

    /**
     * Created in doAttach, so updateStickWind only works between attach and detach.
     */
    private lateinit var stick: Stick

    init {
        add(SnowGroundPart("body_mc", 400f))
    }

    private fun updateStickWind() {
        val house = parent as House
        // The parent must be a House, or the cast throws; the force is negated before it reaches
        // the stick.
        val base = -house.getLanternWindForce()

        stick.setForce(base)
    }

    private fun updateLight() {
        // Without a display object nothing is shown or hidden; an error is logged instead.
        if (dob == null) {
            Log2.logSevere("Lantern.updateLight(), mc missing")
            return
        }

        val night = context.isNight
        val onMc = container.getChildByName("on_mc")
        val offMc = container.getChildByName("off_mc")
        if (night) {
            onMc.setVisible(true)
            offMc.setVisible(false)
            setDistanceColorTransform(onMc, 400f, "light")
        } else {
            onMc.setVisible(false)
            offMc.setVisible(true)
            setDistanceColorTransform(offMc, 400f)
        }
    }

    override fun doAttach() {
        // checkNotNull throws if the part has no display object when attached.
        stick = Stick(checkNotNull(dob))
        // Math.random is in [0,1), so the length ranges from 5.6 up to just under 8.
        var random = (0.7f + 0.3f * Math.random()) * 8
        stick.setLength(random.toFloat())
        stick.setDamping(0.98f)
        updateStickWind()
    }

    override fun doDetach() {
        stick.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    fun onWindSpeedChange() {
        updateStickWind()
    }
}
