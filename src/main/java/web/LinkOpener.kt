package web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import app.common.Log2

object LinkOpener {
    /** Opens the link in the app that handles it (the store, a browser); logs when none does. */
    @JvmStatic
    fun open(activity: Activity, uri: Uri) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Log2.warning("LinkOpener: no app for $uri")
        }
    }
}
