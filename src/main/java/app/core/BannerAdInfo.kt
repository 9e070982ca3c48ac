/*
 * A suggestion item whose id is its banner ad id.
 */
package app.core

class BannerAdInfo(
    val bannerAdId: String,
): SuggestionItem() {
    override fun getId(): String {
        return bannerAdId
    }
}
