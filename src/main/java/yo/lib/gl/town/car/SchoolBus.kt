/*
 * Defines a school bus car. Its constructor sets the size, wheel, a fixed speed, the headlight and
 * the honk, then shows each of seven child figures at random. Taps play one of two sounds chosen
 * by state. Cabin lighting tints the body with airLight and the visible kids with light.
 */
package yo.lib.gl.town.car

import kotlin.random.Random
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.gl.town.street.StreetLife

class SchoolBus(streetLife: StreetLife) : Car(streetLife, "SchoolBusSymbol") {
    init {
        setVectorIdentityWidth(386f)
        setWheelRadius(23.2f)
        setSpeedRange(0.1f, 0.1f)
        addHeadlight(178f, -39f)
        setVectorGroundLightPoint(35f, 25f)
        honkSoundNames = arrayOf("honk-bus")
        val cabin = container!!.getChildByName("cabin") as DisplayContainer
        val kids = cabin.getChildByName("kids") as DisplayContainer
        // Kids are named k1 to k7 under the cabin. Each one stays visible with 80% odds, so about
        // 5.6 show on average.
        for (i in 1..KID_COUNT) {
            kids.getChildByName("k" + i).isVisible = Random.nextFloat() < 0.8
        }
    }

    protected override fun doTapSound() {
        if (state == 1) {
            honk("bus_applause")
        } else honk("bus_ouch")
    }

    override fun doUpdateCabinLight(dob: DisplayObject) {
        val cabin = dob as DisplayContainer
        val body = cabin.getChildByName("body")
        body.colorTransform = airLight

        val kids = cabin.getChildByName("kids") as DisplayContainer
        for (i in 1..KID_COUNT) {
            val kid = kids.getChildByName("k" + i)
            if (kid.isVisible) kid.colorTransform = light
        }
        body.colorTransform = airLight
    }

    companion object {
        private const val KID_COUNT = 7
    }

}
