package appcore

import android.app.Activity

/**
 * The store's in-app review: asks the user to rate the app without leaving it.
 */
interface AppReviewService {
    fun launch(activity: Activity)
}
