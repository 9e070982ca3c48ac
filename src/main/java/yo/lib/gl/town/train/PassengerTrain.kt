package yo.lib.gl.town.train

import app.tuple.WeightedValue
import kotlin.random.Random
import math.MathUtils
import app.common.Log2
import app.random.WeightedChooser
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.gl.town.train.PassengerTrainKt.getTEST_COLORS

/**
 * A passenger train. It picks a weighted carriage colour once, and on each randomise() call it
 * sets its passenger density from the local hour with a random change.
 */
class PassengerTrain(landscapeView: LandscapeView) : Train(landscapeView, "passenger") {

    var passengerDensity: Float = 0f
        private set

    /**
     * The weights 0.1, 0.3 and 0.6 sum to 1, so the third colour comes up about six times in ten.
     */
    private val carriageColorRandomiser = WeightedChooser<Int>(arrayOf(
        WeightedValue(0.1f, 8139057),
        WeightedValue(0.3f, 3692149),
        WeightedValue(0.6f, 5339200)))

    /**
     * -1 means no colour has been chosen yet. randomise() picks one only then, so later calls keep
     * it.
     */
    var carriageColor: Int = -1
    val haveDoorways = Random.nextDouble() < 0.5

    init {
        // The counter is shared by all instances and goes up with each construction; the modulo
        // keeps the logged index within the TEST_COLORS size.
        Log2.log("testColorIndex=${testColorIndex % getTEST_COLORS().size}")
        testColorIndex++
    }

    fun randomise() {
        if (carriageColor == -1) {
            carriageColor = carriageColorRandomiser.pick()
        }
        val localRealHour = context.moment.getLocalRealHour()
        passengerDensity = PassengerFactory.densityInterpolator.interpolate(localRealHour) as Float
        // Below 0.5, the density is doubled with 20% chance, then set to 1 with 10% chance.
        // Otherwise it is halved or set to 0.1. For example, hour 3 gives 1/12, and doubling makes
        // it 1/6.
        if (passengerDensity < 0.5) {
            val random = Random
            if (random.nextDouble() < 0.2) passengerDensity *= 2f
            if (random.nextDouble() < 0.1) passengerDensity = 1f
        } else {
            val random = Random
            if (random.nextDouble() < 0.2) passengerDensity /= 2f
            if (random.nextDouble() < 0.1) passengerDensity = 0.1f
        }
        // Keeps the density at no more than 1 after the changes above.
        passengerDensity = MathUtils.min(1f, passengerDensity)
    }

    companion object {
        var testColorIndex = 0
    }
}
