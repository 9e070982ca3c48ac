/*
 * Draws a sports car in either SPORT or COUPE form. When the car is added to the stage, the sport
 * and coupe children are cached and only the one matching style is shown. doUpdateLight tints both
 * with color1 times the light, so it must run after the stage-added step has set the lateinit
 * fields.
 */
package yo.lib.gl.town.car

import color.ColorTransformUtil
import app.random.RandomUtil
import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.town.street.StreetLife

class Mustang(streetLife: StreetLife): Car(streetLife, "MustangSymbol") {
    private lateinit var coupeDob: DisplayObject
    private lateinit var sportDob: DisplayObject

    @JvmField
    var style = COUPE

    init {
        setVectorIdentityWidth(167f)
        addHeadlight(81f, -25f)
        setWheelRadius(13f)
        color1 = RandomUtil.randomElement(CarColor.MUSTANG)
        tapSoundNames = arrayOf("sport_revv-01", "sport_revv-02")
        honkSoundNames = arrayOf("honk-chrysler")
    }

    override fun doStageAddedBeforeLight() {
        val ct = container
        sportDob = ct.getChildByName("sport")
        coupeDob = ct.getChildByName("coupe")

        // A style value other than SPORT or COUPE leaves both forms hidden.
        sportDob.isVisible = style == SPORT
        coupeDob.isVisible = style == COUPE
    }

    override fun doUpdateLight() {
        super.doUpdateLight()
        ColorTransformUtil.setColor(v, color1)
        ColorTransformUtil.multiply(v, light)
        sportDob.colorTransform = v
        sportDob.applyColorTransform()
        coupeDob.colorTransform = v
        coupeDob.applyColorTransform()
    }

    companion object {
        const val SPORT = 0
        const val COUPE = 1
    }
}
