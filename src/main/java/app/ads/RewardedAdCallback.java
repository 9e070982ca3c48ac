/*
 * Rewarded-ad callback whose two hooks do nothing unless a subclass overrides them.
 */
package app.ads;

public class RewardedAdCallback {

    public void onRewardedAdFailedToLoad(int statsValue) {
    }

    public void onRewardedAdLoaded() {
    }
}
