package ads

/**
 * How a rewarded video load went.
 */
interface RewardedAdLoadCallback {
    fun onRewardedAdLoaded()

    fun onRewardedAdFailedToLoad(errorCode: Int)
}
