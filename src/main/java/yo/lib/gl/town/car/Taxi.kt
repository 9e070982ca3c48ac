/*
 * Defines a car that is either a marked taxi or a plain car, chosen by the taxi flag. The flag
 * must be set before the stage adds the car, because the color and tap sounds are picked at that
 * point.
 */
package yo.lib.gl.town.car

import app.random.RandomUtil
import yo.lib.gl.town.street.StreetLife

class Taxi(streetLife: StreetLife) : Car(streetLife, "TaxiSymbol") {
    @JvmField
    var taxi = false

    init {
        setVectorIdentityWidth(174f)
        setWheelRadius(12.85f)
        addHeadlight(85f, -34f)
        honkSoundNames = arrayOf("honk-chrysler")
    }

    protected override fun doStageAddedBeforeLight() {
        if (taxi) {
            color1 = 0xffc000
            tapSoundNames = arrayOf<String>("honk-chrysler", "taxi_driver-01", "taxi_driver-02", "taxi_driver-03")
        } else if (color1 == -1) {
            color1 = RandomUtil.randomElement(CarColor.TAXI!!)!!
        }
    }

    override fun doUpdateLight() {
        super.doUpdateLight()
        var dob = container!!.getChildByName("taxi_light")
        dob.isVisible = taxi
        if (dob.isVisible) dob.colorTransform = airLight
        dob = container!!.getChildByName("checkers")
        dob.isVisible = taxi
        if (dob.isVisible) dob.colorTransform = light
    }
}
