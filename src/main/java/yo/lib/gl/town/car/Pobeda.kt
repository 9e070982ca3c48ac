/*
 * Pobeda car with its own width and headlight position, a colour from CarColor.POBEDA and the
 * chrysler honk.
 */
package yo.lib.gl.town.car

import app.random.RandomUtil
import yo.lib.gl.town.street.StreetLife

class Pobeda(streetLife: StreetLife): Car(streetLife, "PobedaSymbol") {
    init {
        setVectorIdentityWidth(180f)
        addHeadlight(82f, -28f)
        color1 = RandomUtil.randomElement(CarColor.POBEDA)
        honkSoundNames = arrayOf("honk-chrysler")
    }
}
