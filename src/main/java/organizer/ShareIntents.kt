package organizer

import android.app.Activity
import android.content.Intent
import app.globals.AppServices
import app.locale.Localizer
import app.stream.LandscapeFileSharing
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The share chooser for a landscape kept on the device: its landscape file, sent through the
 * app's file provider (a file id) or as the content uri it already is.
 */
object ShareIntents {
    fun create(activity: Activity, info: LandscapeInfo): Intent {
        val uri = LandscapeFileSharing.createFileUri(activity, info, AppServices.fileProviderAuthority)
        return Intent.createChooser(LandscapeFileSharing.createIntent(uri), Localizer.get("Share"))
    }
}
