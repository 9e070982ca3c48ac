package yo.lib.mp.model.location.climate

/**
 * Season models: the climate's seasons ([DEFAULT]: those of [SeasonMap]) and the seasons a
 * landscape draws, which may differ from them.
 */
object ClimateUtil {
    const val DEFAULT = "default"

    /**
     * The season of [toModel] that stands for [seasonId] of [fromModel]; null when [toModel] has
     * no season for it.
     */
    fun reflectSeasonId(fromModel: String, toModel: String, seasonId: String): String? {
        if (fromModel == toModel) return seasonId
        return null
    }
}
