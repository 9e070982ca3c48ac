/*
 * Grants a rewarded trial to a landscape by setting its trial counters and committing them with
 * apply().
 */
package ads

import app.common.App
import app.common.DebugFlags
import yo.lib.mp.model.landscape.LandscapeInfo

object LandscapeTrialHelper {
    fun applyTrial(landscapeInfo: LandscapeInfo, fullTrial: Boolean) {
        landscapeInfo.isRewardedTrial = true
        // A full trial sets a 3-day counter and a zero timestamp.
        if (fullTrial) {
            landscapeInfo.trialDaysCounter = 3
            landscapeInfo.trialTimestamp = 0L
        } else {
            landscapeInfo.trialDaysCounter = 1
            // 86400000 ms is one day, so this stamp lies one day minus five minutes before now;
            // with DebugFlags.isDebug set it is one day minus one minute.
            landscapeInfo.trialTimestamp = App.now() - 86400000L + 300000L
            if (DebugFlags.isDebug) {
                landscapeInfo.trialTimestamp = App.now() - 86400000L + 60000L
            }
        }

        landscapeInfo.apply()
    }
}
