package yo.lib.mp.model.location.climate

/** The seasons a location's season map names, in the order the season picker lists them. */
object SeasonMap {
    const val SPRING = "spring"
    const val SUMMER = "summer"
    const val AUTUMN = "autumn"
    const val WINTER = "winter"
    const val NAKED = "naked"

    @JvmField
    val SEASONS = arrayOf(SPRING, SUMMER, AUTUMN, WINTER, NAKED)

    @JvmField
    val SEASON_NAMES: Map<String, String> = mapOf(
        SPRING to "Spring", SUMMER to "Summer", AUTUMN to "Autumn", WINTER to "Winter", NAKED to "Late autumn",
    )
}
