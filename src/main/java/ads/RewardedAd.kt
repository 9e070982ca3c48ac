package ads

/**
 * A rewarded video ad.
 */
interface RewardedAd {
    fun isLoaded(): Boolean
}
