package navigation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import app.common.Log2

/** Opens links in the apps that show them. */
object IntentHelper {
    /** The uri opens in the app that views it (a browser for a web page); nothing happens when there is none. */
    @JvmStatic
    fun openUri(activity: Activity, uri: Uri) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Log2.warning("IntentHelper", "openUri: no activity for $uri")
        }
    }
}
