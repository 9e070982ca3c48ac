/*
 * Adds three pumpkin sprites to the station scene while the landscape's current day passes the
 * notable-date check, and removes them otherwise. The decorated flag records whether pumpkins are
 * present. Attach and day changes both go through updateForDate, which acts only when the flag
 * disagrees with the check, so repeated events never duplicate sprites. Detach disposes any
 * pumpkins and clears the flag, so the next attach evaluates the date again.
 */
package app.station

import pumpkin.landscape.PumpkinSprite
import app.random.RandomUtil
import observable.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class HalloweenDecorations : LandscapePart() {
    private var decorated = false
    private val pumpkins = ArrayList<PumpkinSprite>()

    override fun doDetach() {
        if (!decorated) {
            return
        }
        decorated = false
        removePumpkins()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Only a full context change or a day change can change the date check, so all other
        // deltas are ignored.
        if (!delta.all && !delta.day) return
        updateForDate()
    }

    override fun doAttach() {
        updateForDate()
    }

    private fun addPumpkins() {
        val landscape = getView().getLandscape()
        val stationLandscape = landscape as StationLandscape2
        // Throws when the station landscape has no street life, so pumpkins are never placed
        // without it.
        checkNotNull(stationLandscape.streetLife)
        // All three pumpkins share one depth, and their screen positions are design coordinates
        // multiplied by the vector scale.
        val distance = getVectorScale() * 790f
        val p1 = createPumpkin()
        p1.worldZ = distance
        p1.screenX = getVectorScale() * 283.45f
        p1.screenY = getVectorScale() * 1161.35f
        // A random tilt of -10 to 10 degrees, converted to radians: 10 degrees gives about 0.1745.
        p1.setRotation((Math.PI * RandomUtil.randomBetween(-10f, 10f) / 180).toFloat())
        p1.setScale(0.6f)
        addPumpkin(p1)
        val p2 = createPumpkin()
        p2.worldZ = distance
        p2.screenX = getVectorScale() * 712.6f
        p2.screenY = getVectorScale() * 1161.35f
        p2.setRotation((Math.PI * RandomUtil.randomBetween(-10f, 10f) / 180).toFloat())
        p2.setScale(0.6f)
        addPumpkin(p2)
        val p3 = createPumpkin()
        p3.worldZ = distance
        p3.screenX = getVectorScale() * 849.25f
        p3.screenY = getVectorScale() * 1135.4f
        p3.setRotation((Math.PI * RandomUtil.randomBetween(-10f, 10f) / 180).toFloat())
        p3.setScale(0.4f)
        addPumpkin(p3)
    }

    private fun addPumpkin(pumpkin: PumpkinSprite) {
        getContainer().addChild(pumpkin)
        pumpkins.add(pumpkin)
    }


    private fun createPumpkin(): PumpkinSprite {
        var pumpkin = PumpkinSprite(this.getView())
        pumpkin.isZOrderUpdateEnabled = true
        return pumpkin
    }

    /**
     * Disposes each sprite and then empties the list, so a later addPumpkins starts from none.
     */
    private fun removePumpkins() {
        val n = pumpkins.size;
        for (i in 0 until n) {
            val pumpkin = pumpkins[i]
            pumpkin.dispose()
        }
        pumpkins.clear()
    }

    private fun updateForDate() {
        val date = getLandscape().context.day
        val isNotable = date.isNotableDate(1)
        // Returning early when the state already matches keeps pumpkins from being added twice or
        // removed when absent.
        if (decorated == isNotable) return
        decorated = isNotable
        if (isNotable) {
            addPumpkins()
            return
        }
        removePumpkins()
    }

}
