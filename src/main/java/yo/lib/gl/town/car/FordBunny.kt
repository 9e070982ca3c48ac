/*
 * A car whose body shows three egg graphics tied to egg models 8, 9 and 10 of the landscape model.
 * When it is added to the stage, the eggs show only while they are unfound. A tap marks all three
 * eggs found and hides them. randomise recolors each egg's color layer and spots. The egg children
 * are looked up by name ("egg1" to "egg3" under "body") on each call, so the symbol must contain
 * them.
 */
package yo.lib.gl.town.car

import app.random.RandomUtil
import random.RandomSource
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PixiEvent
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.model.landscape.pelsaLix.Egg

class FordBunny(streetLife: StreetLife) : Car(streetLife, "FordBunnySymbol") {
    private val eggs: Array<Egg>

    init {
        setVectorIdentityWidth(140f)
        setWheelRadius(14.1f)
        addHeadlight(61f, -35f)
        color1 = RandomUtil.randomElement(CarColor.CUTE)
        tapSoundNames = arrayOf("entertainer-01", "entertainer-02", "entertainer-03")
        val pelsaLixModel = context.pelsaLixModel
        eggs = arrayOf(pelsaLixModel.getEgg(8), pelsaLixModel.getEgg(9), pelsaLixModel.getEgg(10))
    }

    private fun setEggsVisible(flag: Boolean) {
        for (i in 0..2) {
            val body = container.getChildByName("body") as DisplayContainer
            val eggContainer = body.getChildByName("egg" + (i + 1)) as DisplayContainer
            eggContainer.isVisible = flag
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Only the first egg's flag is read; doTap marks all three found together, so after a tap
        // it stands for the whole set.
        setEggsVisible(!eggs[0].isFound)
    }

    override fun doTap(e: PixiEvent) {
        super.doTap(e)
        val size: Int = eggs.size
        for (i in 0 until size) {
            val egg: Egg = eggs[i]
            egg.isFound = true
        }
        setEggsVisible(false)
    }

    override fun randomise() {
        super.randomise()
        for (i in 0..2) {
            var colorDark = RandomUtil.randomElement(EGG_DARK_COLORS)
            var colorLight = 15658734
            // Each draw has a 10% chance; if both hit, the egg gets a white color layer and yellow
            // spots.
            if (RandomSource.random() < 10.0E-002) {
                colorDark = YELLOW
            }
            // This swap moves the dark color onto the spots and makes the color layer white.
            if (RandomSource.random() < 10.0E-002) {
                colorLight = colorDark
                colorDark = 16777215
            }
            val root = (container.getChildByName("body")
                as DisplayContainer).getChildByName("egg" + (i + 1)) as DisplayContainer
            root.getChildByName("colorLayer").setColor(colorDark)
            root.getChildByName("spots").color = colorLight
        }
    }

    companion object {
        private const val YELLOW = 0xdfc200
        private val EGG_DARK_COLORS = intArrayOf(0x4e9ac6, 0x5674e3, 0x9f6ba4, 0x73b56a, 0x53984f, 0xff8468, 0xbb5752, 0xca8fb4)
    }

}
