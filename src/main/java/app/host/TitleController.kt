package app.host

import android.app.Activity

/**
 * The title the activity shows over a screen that covers the main one (the landscape
 * organizer); null takes it back to none.
 */
class TitleController {
    fun setTitle(activity: Activity, title: String?) {
        activity.title = title
    }
}
