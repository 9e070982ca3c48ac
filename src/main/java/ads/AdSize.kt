package ads

/**
 * The standard banner sizes.
 */
enum class AdSize {
    BANNER,
    FULL_BANNER,
    LEADERBOARD,
    MEDIUM_RECTANGLE,
    WIDE_SKYSCRAPER
}
