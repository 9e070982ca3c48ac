/*
 * Dresses the cinema on attach. It picks one poster from a fixed list by calendar week, has
 * PosterPainter write that poster's title on the marquee, and places the poster's symbol in the
 * frame, all before the base attach runs. On light updates, it passes the day and night colour
 * transforms to the painter and tints the poster sprite with the one that matches the time of day.
 */
package app.town

import app.common.DebugFlags
import app.common.Log2
import app.sound.TimeFormat
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.town.house.TownHouse

class CinemaHouse(path: String, width: Float): TownHouse(path, width) {
    private val posterPainter = PosterPainter(this)
    private var posterSprite: DisplayObject? = null

    override fun doAttach() {
        val date = getContext().day.date
        // the poster changes once a week
        val index = ((date / TimeFormat.DAY_MS)/ 7) % POSTERS.size
        // Debug and test builds always show the entry at index 7, so the poster does not follow
        // the date there.
        val poster = POSTERS[if (DebugFlags.isDebug || DebugFlags.isTest) 7 else index.toInt() ]
        val marquee = getContainer().getChildByName("marquee") as DisplayContainer
        posterPainter.setupPoster(marquee, poster)

        val posterContainer = getContainer().getChildByNameOrNull("posterFrame_container") as DisplayContainer
        posterSprite = buildDobForKeyOrNull(poster.symbolName)
        if (posterSprite != null) {
            posterContainer.addChild(posterSprite!!)
        } else Log2.error("poster is null, symbol=" + poster.symbolName)

        super.doAttach()

    }

    override fun doUpdateLight(light: FloatArray, night: FloatArray, isNight: Boolean) {
        posterPainter.applyLight(light, night, isNight)
        posterSprite?.setColorTransform(if (isNight) night else light);
    }

    companion object {
        private val POSTERS: Array<PosterInfo> = arrayOf(
                PosterInfo("American Sniper", "PosterAmericanSniper"),
                PosterInfo("Avatar", "PosterAvatar"),
                PosterInfo("Star Wars", "PosterStarWars"),
                PosterInfo("85 Minutes", "Poster85Minutes"),
                PosterInfo("Anchorman", "PosterAnchorman"),
                PosterInfo("Pulp Fiction", "PosterPulpFiction"),
                PosterInfo("Legend", "PosterLegend"),
                PosterInfo("Casablanca", "PosterCasablanca"),
                PosterInfo("Pulp Fiction", "PosterPulpFiction2"),
                PosterInfo("Terminator", "PosterTerminator"),
                PosterInfo("Some Like It Hot", "PosterSomeLikeItHot"),
                PosterInfo("Rocky", "PosterRocky"),
                PosterInfo("Forrest Gump", "PosterForrestGump"),
                PosterInfo("Jaws", "PosterJaws")
        )
    }

}
