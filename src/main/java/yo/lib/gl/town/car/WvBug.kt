/*
 * Defines a small car with a fixed size, wheel and headlight, a random color from the bug palette
 * and cute honks.
 */
package yo.lib.gl.town.car

import app.random.RandomUtil
import yo.lib.gl.town.street.StreetLife

class WvBug(streetLife: StreetLife) : Car(streetLife, "WvBugSymbol") {
    init {
        setVectorIdentityWidth(147f)
        setWheelRadius(11.75f)
        addHeadlight(67f, -26f)
        color1 = RandomUtil.randomElement(CarColor.BUG!!)!!
        honkSoundNames = CarSound.CUTE
    }
}
