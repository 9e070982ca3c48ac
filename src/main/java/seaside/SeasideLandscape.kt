package seaside

import airplane.AirplaneSpawner
import app.common.FloatRange
import wind.WindModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook

/**
 * The sea bay: the sea with its channels of yachts, cutters and motor vessels, the waves, the
 * masts and the beacon on the steep shore.
 */
class SeasideLandscape : Landscape() {
    lateinit var windModel: WindModel
        private set

    override fun doInit() {
        val view = LandscapeView(this)
        view.setParallaxScale(800f)
        setView(view)

        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        seasonBook.attachTo(this, 0)
        view.contentPart.add(seasonBook)

        windModel = WindModel()
        windModel.attach(context)
        windModel.setPlay(isPlay)

        val sea = Sea()
        seasonBook.add(sea)
        // The beacon clip stands in the sea clip; WavesPart is laid out against it.
        sea.add(BeaconPart())

        val spawner = AirplaneSpawner()
        spawner.heightRange = FloatRange(400f, 700f)
        spawner.distanceRange = FloatRange(1000f, 2500f)
        seasonBook.add(spawner)
    }

    override fun doPlayChange(play: Boolean) {
        windModel.setPlay(play)
    }

    override fun doDispose() {
        windModel.dispose()
        super.doDispose()
    }
}
