package androidutil

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.common.AppContext

/** Intents into the system settings. */
object SettingsIntents {
    /** The app's details page, where its permissions are granted. */
    @JvmStatic
    fun createPermissionSettingsIntent(): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + AppContext.instance.getContext().packageName))

    /** The system settings' main page. */
    @JvmStatic
    fun createSettingsIntent(): Intent = Intent(Settings.ACTION_SETTINGS)
}
