package web

import android.app.Activity
import android.net.Uri
import navigation.IntentHelper

object LinkOpener {
    /** Opens the link in the app that handles it (the store, a browser), as IntentHelper.openUri does. */
    @JvmStatic
    fun open(activity: Activity, uri: Uri) = IntentHelper.openUri(activity, uri)
}
