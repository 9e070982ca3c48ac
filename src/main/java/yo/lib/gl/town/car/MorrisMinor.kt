/*
 * Draws a small car with three body variants selected by style: CLOSED, OPEN or LORRY. When the
 * car is added to the stage, doStageAddedBeforeLight first hides every variant part and then shows
 * the parts for the current style, so style has to be set beforehand. The colour comes from
 * CarColor.POBEDA, and doUpdateLight tints the colorLorry part with color1 times the light only
 * while that part is visible.
 */
package yo.lib.gl.town.car

import color.ColorTransformUtil
import app.random.RandomUtil
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.gl.town.street.StreetLife

class MorrisMinor(streetLife: StreetLife): Car(streetLife, "MorrisMinorSymbol") {
    @JvmField
    var style = CLOSED

    init {
        setVectorIdentityWidth(155f)
        addHeadlight(71f, -29f)
        color1 = RandomUtil.randomElement(CarColor.POBEDA)
        honkSoundNames = arrayOf("honk-chrysler")
    }

    override fun doStageAddedBeforeLight() {
        val colorLayer = container.getChildByName("colorLayer") as DisplayContainer
        colorLayer.getChildByName("open").isVisible = false
        colorLayer.getChildByName("closed").isVisible = false
        var sup = container.getChildByName("back") as DisplayContainer
        sup.getChildByName("closed").isVisible = false

        sup = container
        sup.getChildByName("colorLorry").isVisible = false

        // Any style other than OPEN or LORRY, CLOSED included, shows the closed parts in both
        // colorLayer and back.
        when (style) {
            OPEN -> {
                colorLayer.getChildByName("open").isVisible = true
            }
            LORRY -> {
                sup = container
                sup.getChildByName("colorLorry").isVisible = true
            }
            else -> {
                colorLayer.getChildByName("closed").isVisible = true
                sup = container.getChildByName("back") as DisplayContainer
                sup.getChildByName("closed").isVisible = true
            }
        }

    }

    override fun doUpdateLight() {
        super.doUpdateLight()
        val dob = container.getChildByNameOrNull("colorLorry")
        // For CLOSED and OPEN the colorLorry part is hidden, so no tint is applied.
        if (dob == null || !dob.isVisible) return
        ColorTransformUtil.setColor(v, color1)
        ColorTransformUtil.multiply(v, light)
        dob.colorTransform = v
    }

    companion object {
        const val CLOSED = 0
        const val OPEN = 1
        const val LORRY = 2
    }

}
