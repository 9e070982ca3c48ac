/*
 * Shows two pumpkins in the street while the landscape day counts as notable date 1, and removes
 * them otherwise. hasPumpkins mirrors whether sprites exist. updateNotableDate compares it with
 * the day's state and acts only when the two differ, so repeated calls never add duplicates. The
 * check runs on attach and on context changes that touch the day or everything, and detach removes
 * any pumpkins still shown.
 */
package app.americana

import pumpkin.landscape.PumpkinSprite
import app.random.RandomUtil
import kotlin.math.PI
import observable.LandscapeContext
import observable.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class PumpkinPatchPart : LandscapePart() {
    /**
     * This is true exactly while the pumpkins list holds spawned sprites.
     */
    private var hasPumpkins = false
    private val pumpkins = ArrayList<PumpkinSprite>()

    private fun spawnPumpkins() {
        // This throws unless the landscape is an AmericanaLandscape whose view has a projector.
        // Each pumpkin takes its depth from the projector at a scaled screen y, e.g. 1132 ×
        // vectorScale.
        val projector =
            checkNotNull((view.landscape as AmericanaLandscape).getLandscapeView().projector)
        val pumpkin = createPumpkin()
        pumpkin.screenX = 441 * vectorScale
        // A random tilt of -10 to 10 degrees times π/180 gives at most about ±0.1745 radians.
        pumpkin.setRotation((RandomUtil.randomBetween(-10f, 10f) * PI / 180).toFloat())
        pumpkin.worldZ = projector.computeDepth(1132 * vectorScale)
        pumpkin.setScale(0.6f)
        addPumpkin(pumpkin)
        val pumpkin2 = createPumpkin()
        pumpkin2.screenX = 856 * vectorScale
        pumpkin2.setRotation((RandomUtil.randomBetween(-10f, 10f) * PI / 180).toFloat())
        pumpkin2.worldZ = projector.computeDepth(1125 * vectorScale)
        pumpkin2.setScale(0.5f)
        addPumpkin(pumpkin2)
    }

    private fun addPumpkin(pumpkin: PumpkinSprite) {
        container.addChild(pumpkin)
        pumpkins.add(pumpkin)
    }

    private fun createPumpkin(): PumpkinSprite {
        val pumpkin = PumpkinSprite(view)
        pumpkin.isZOrderUpdateEnabled = true
        return pumpkin
    }

    /**
     * Each sprite is disposed and then the list is emptied, so a later spawn starts from none.
     */
    private fun removePumpkins() {
        val n: Int = pumpkins.size
        for (i in 0 until n) {
            val pumpkin: PumpkinSprite = pumpkins[i]
            pumpkin.dispose()
        }
        pumpkins.clear()
    }

    private fun updateNotableDate() {
        val context: LandscapeContext = landscape.context
        val isOn: Boolean = context.day.isNotableDate(1)
        if (hasPumpkins == isOn) {
            return
        }
        hasPumpkins = isOn
        if (isOn) {
            spawnPumpkins()
            return
        }
        removePumpkins()
    }

    override fun doDetach() {
        if (hasPumpkins) {
            hasPumpkins = false
            removePumpkins()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Changes are ignored unless everything changed or the day changed.
        if (!delta.all) {
            if (!delta.day) return
        }
        updateNotableDate()
    }

    override fun doAttach() {
        updateNotableDate()
    }
}
