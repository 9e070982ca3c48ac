/*
 * Creates seated men for a train. The engineer comes from the "gentleman" type with a fixed
 * height, an engineer role and direction 1. Passengers come from createForType(6) with random
 * height. Both kinds have their flags set before randomise(), then select the "Sit" armature and
 * stop on the "drinkUp" animation frame, so they stay still in their seats. The companion holds
 * one shared curve from hour of day to a passenger density between 1/12 and 1, which
 * PassengerTrain reads.
 */
package yo.lib.gl.town.train

import math.interpolation.LinearInterpolator2
import math.interpolation.SamplePoint
import yo.lib.gl.town.man.ClassicManFactory
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.MenDensityController

class PassengerFactory(private val manFactory: ClassicManFactory,
                       val menDensityController: MenDensityController
) {
    fun randomiseEngineer(): Man {
        val man = manFactory.createMan("gentleman")
        man.name = "engineer"
        man.role = Gentleman.TRAIN_ENGINEER
        man.requireSit = true
        man.randomHeight = false
        man.direction = 1
        man.randomise()
        // The pose is set after randomise(), so the "Sit" armature and the held frame are what
        // remain on the returned man.
        man.body.selectArmature("Sit")
        man.body.requireCurrentArmature().animation.gotoAndStop("drinkUp")
        return man
    }

    fun randomisePassenger(): Man {
        val man = manFactory.createForType(6)
        man.name = "passenger"
        man.requireSit = true
        // Unlike the engineer, passengers keep a random height.
        man.randomHeight = true
        man.direction = 1
        man.randomise()
        man.body.selectArmature("Sit")
        man.body.requireCurrentArmature().animation.gotoAndStop("drinkUp")
        return man
    }

    /**
     * The curve goes through the points linearly. For example, hour 7.5 lies between 2/3 at 7 and
     * 1 at 8, giving 5/6. It peaks at 1 at 8 and from 18 to 18.5, and stays at 1/12 from 1 to 5.
     * The value at 23 equals the value at 0, so the curve joins up across midnight.
     */
    companion object {
        private const val lowDensity = 1f / 6f
        private const val veryLowDensity = 1f/12f
        private const val fullDensity = 1f
        private const val highDensity = 2f/3f
        private const val mediumDensity = 1f/3f
        private const val halfDensity = 0.5f
        private const val threeQuarterDensity = 0.75f
        private const val mediumLowDensity = 2.5f/6f

        // Passenger density by local hour of the day
        val densityInterpolator = LinearInterpolator2(arrayOf(
            SamplePoint(0f, lowDensity),
            SamplePoint(1f, veryLowDensity),
            SamplePoint(5f, veryLowDensity),
            SamplePoint(7f, highDensity),
            SamplePoint(8f, fullDensity),
            SamplePoint(9f, highDensity),
            SamplePoint(10f, mediumDensity),
            SamplePoint(17f, halfDensity),
            SamplePoint(18f, fullDensity),
            SamplePoint(18.5f, fullDensity),
            SamplePoint(19f, threeQuarterDensity),
            SamplePoint(22f, mediumLowDensity),
            SamplePoint(23f, lowDensity),
        ))
    }
}
