/*
 * A small car that does all its setup in init: 155 width, 12 wheel radius, one headlight, a random
 * cute body color and cute honks.
 */
package yo.lib.gl.town.car

import app.random.RandomUtil
import yo.lib.gl.town.street.StreetLife

class Kopeika(streetLife: StreetLife) : Car(streetLife, "KopeikaSymbol") {

    init {
        setVectorIdentityWidth(155f)
        setWheelRadius(12f)
        addHeadlight(78f, -30f)
        color1 = RandomUtil.randomElement(CarColor.CUTE)
        honkSoundNames = CarSound.CUTE
    }

}
