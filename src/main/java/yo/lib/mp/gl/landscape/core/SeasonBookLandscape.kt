package yo.lib.mp.gl.landscape.core

import wind.WindModel
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook

/**
 * A landscape whose parts stand in one season book in its view's content, with a wind model that
 * plays and is disposed with the landscape.
 */
abstract class SeasonBookLandscape : Landscape() {
    lateinit var windModel: WindModel
        private set

    /** Sets a view with the parallax scale, its season book and the wind model; answers the book. */
    protected fun initSeasonBook(parallaxScale: Float): SpriteTreeSeasonBook {
        val view = LandscapeView(this)
        view.setParallaxScale(parallaxScale)
        setView(view)

        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        seasonBook.attachTo(this, 0)
        view.contentPart.add(seasonBook)

        windModel = WindModel()
        windModel.attach(context)
        windModel.setPlay(isPlay)
        return seasonBook
    }

    override fun doPlayChange(play: Boolean) {
        windModel.setPlay(play)
    }

    override fun doDispose() {
        windModel.dispose()
        super.doDispose()
    }
}
