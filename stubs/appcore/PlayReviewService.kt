// Stand-in for Google Play's in-app review (the Play Core review library cannot be had here).
// With no store to ask, the review flow ends at once without showing anything, as Play's does when
// it decides not to ask.
package appcore

import android.app.Activity

class PlayReviewService : AppReviewService {
    override fun launch(activity: Activity) {
    }
}
