/*
 * Base for landscape parts whose look changes with the season. On a model or season change while
 * attached, it calls the subclass's applySeason, which reads seasonId to pick what to show.
 */
package yo.lib.mp.gl.landscape.parts

import app.common.Log2
import observable.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.location.climate.ClimateUtil
import yo.lib.mp.model.location.climate.SeasonMap

abstract class SeasonalPart(name: String, source: String? = null) : LandscapePart(name, source ) {
    private var seasonOverride: String? = null
    @JvmField
    protected var spriteName: String? = null
    @JvmField
    var label: String? = null

    init {
        this.isAutoContentContainer = false
    }

    private fun resolveSeasonId(seasonId: String): String {
        // With no landscape season, the context season is used as is. Otherwise
        // ClimateUtil.reflectSeasonId maps it against the landscape's own season, and the input is
        // kept when that returns null.
        val modelId = this.landscape.seasonId ?: return seasonId
        return ClimateUtil.reflectSeasonId(ClimateUtil.DEFAULT, modelId, seasonId) ?: seasonId
    }

    protected val seasonId: String
        get() {
            val result = resolveSeasonId(context.day.seasonId ?: SeasonMap.SUMMER)
            // An override, when set, wins over the computed season.
            return seasonOverride ?: result
        }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (!isAttached) {
            Log2.warn("SeasonBook, model change event when not attached")
            return
        }
        if (delta.model || delta.season) {
            refresh()
        }
    }

    private fun refresh() {
        applySeason()
    }

    /**
     * Applies the current season to the part.
     */
    protected abstract fun applySeason()

    fun setSeasonOverride(seasonId: String?) {
        // Does not reapply the season itself; the new value is only seen the next time seasonId is
        // read.
        seasonOverride = seasonId
    }
}
