package app.station

import airplane.AirplaneSpawner
import app.common.FloatRange
import app.gl.Projection2
import yo.lib.gl.town.street.Street
import yo.lib.mp.gl.landscape.core.SeasonBookLandscape
import yo.lib.sound.station.StationSoundController

/**
 * The railway station: mountains behind, the row of station houses with the terminal, the street
 * with its people, lanterns and benches, and the trains that pass or stop at the platform.
 */
class StationLandscape2 : SeasonBookLandscape() {
    lateinit var streetLife: StationStreetLife
        private set
    lateinit var buildings: StationLandscape
        private set
    lateinit var effectController: StationEffectController
        private set
    private lateinit var soundController: StationSoundController

    /** The promo's fast clock (weather.promo.StationPromoScript starts it). */
    val timeWarpController = TimeWarpController(this)

    override fun doInit() {
        val seasonBook = initSeasonBook(1000f)
        // The street life places its people through the view's projector: the town's camera (a guess).
        landscapeView.projector = Projection2().also {
            it.setFrustum(1061 * 1.0666667f, 1150 * 1.0666667f, 1179 * 1.0666667f, 775 * 1.0666667f)
            it.zoom = 4.2322583f
            it.setDepth(760 * 1.0666667f)
            it.setProjectionEnabled(false)
        }

        seasonBook.add(MountainLandscape())

        val spawner = AirplaneSpawner()
        spawner.heightRange = FloatRange(400f, 800f)
        spawner.distanceRange = FloatRange(1000f, 2500f)
        seasonBook.add(spawner)

        streetLife = StationStreetLife("streetLife")
        // The houses stand on the station street: the same road that StationStreetLife lays out.
        buildings = StationLandscape(streetLife, Street(0f, 1200f, 780f, 790f))
        seasonBook.add(buildings)
        seasonBook.add(streetLife)
        seasonBook.add(TrainSpawner())
        seasonBook.add(HalloweenDecorations())
        if (context.pelsaLix.isEnabled) {
            seasonBook.add(PelsaLixLandscape())
        }

        effectController = StationEffectController(this)

        soundController = StationSoundController(context, windModel)
        soundController.setPlay(isPlay)
        soundController.start()
    }

    override fun doPlayChange(play: Boolean) {
        super.doPlayChange(play)
        soundController.setPlay(play)
    }

    override fun doDispose() {
        timeWarpController.stop()
        soundController.dispose()
        super.doDispose()
    }
}
