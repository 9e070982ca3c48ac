/*
 * Configures the scooter variant: its symbol, width, speed range, headlight, ground light, seat
 * points and four honk sounds. It also sets a preferred acceleration that scales with the street's
 * vector scale.
 */
package yo.lib.gl.town.motorbike

import rs.lib.mp.pixi.PointF2
import yo.lib.gl.town.street.StreetLife

class Vespa(streetLife: StreetLife) : Motorbike(streetLife, "VespaSymbol") {

    init {
        val vectorScale = .35f * streetLife.vectorScale
        setVectorIdentityWidth(160f)
        setSpeedRange(0.06f, 0.15f)
        addHeadlight(42f, -91f)
        setVectorGroundLightPoint(140f, 50f)
        driverSitPoint = PointF2(-30 * vectorScale, -72 * vectorScale)
        passengerSitPoint = PointF2(-60 * vectorScale, -72 * vectorScale)
        // With a street vector scale of 2, this gives 2E-4.
        preferredAcceleration = (ACCELERATION * streetLife.vectorScale)
        honkSoundNames = arrayOf("vespa-01", "vespa-02", "vespa-03", "vespa-04")
    }

    companion object {

        private const val ACCELERATION = 1E-4.toFloat()
    }
}
