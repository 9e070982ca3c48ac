package seaside

import airplane.AirplaneSpawner
import app.common.FloatRange
import yo.lib.mp.gl.landscape.core.SeasonBookLandscape

/**
 * The sea bay: the sea with its channels of yachts, cutters and motor vessels, the waves, the
 * masts and the beacon on the steep shore.
 */
class SeasideLandscape : SeasonBookLandscape() {
    override fun doInit() {
        val seasonBook = initSeasonBook(800f)

        val sea = Sea()
        seasonBook.add(sea)
        // The beacon clip stands in the sea clip; WavesPart is laid out against it.
        sea.add(BeaconPart())

        val spawner = AirplaneSpawner()
        spawner.heightRange = FloatRange(400f, 700f)
        spawner.distanceRange = FloatRange(1000f, 2500f)
        seasonBook.add(spawner)
    }
}
