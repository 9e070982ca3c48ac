/*
 * Configures a motorbike variant with its own symbol, identity width, seat points, speed range,
 * headlight, ground light point and two honk sounds, all set once in the constructor.
 */
package yo.lib.gl.town.motorbike

import rs.lib.mp.pixi.PointF2
import yo.lib.gl.town.street.StreetLife

class Harley(streetLife: StreetLife) : Motorbike(streetLife, "HarleySymbol") {

    init {
        setVectorIdentityWidth(204f)
        val vectorScale = 0.35f * getLandscapeVectorScale()
        driverSitPoint = PointF2(-57 * vectorScale, -60 * vectorScale)
        passengerSitPoint = PointF2(-85 * vectorScale, -62 * vectorScale)
        setSpeedRange(0.06f, 0.15f)
        addHeadlight(48f, -83f)
        setVectorGroundLightPoint(120f, 40f)
        honkSoundNames = arrayOf("harley-01", "harley-02")
    }
}
