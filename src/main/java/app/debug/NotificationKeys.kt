/*
 * Extra keys and a check that tells whether an intent came from a notification.
 */
package app.debug

import android.content.Intent
import text.StringUtils

object NotificationKeys {
    @JvmField val TITLE_KEY = "title"
    @JvmField val MESSAGE_KEY = "message"
    @JvmField val ID_KEY = "id"
    @JvmField val ORIGIN_KEY = "origin"
    @JvmField val FIREBASE_NOTIFICATION = "firebase-notification"

    @JvmStatic
    fun isFirebaseNotification(intent: Intent): Boolean {
        return Intent.ACTION_MAIN == intent.action && StringUtils.isEqual(intent.getStringExtra(ORIGIN_KEY), FIREBASE_NOTIFICATION)
    }
}
