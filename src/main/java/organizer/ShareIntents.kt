package organizer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import app.globals.AppServices
import app.locale.Localizer
import java.io.File
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The share chooser for a landscape kept on the device: its landscape file, sent through the
 * app's file provider (a file id) or as the content uri it already is.
 */
object ShareIntents {
    fun create(activity: Activity, info: LandscapeInfo): Intent {
        val id = info.id
        val uri = if (id.startsWith("content:")) {
            Uri.parse(id)
        } else {
            FileProvider.getUriForFile(activity, AppServices.fileProviderAuthority, File(Uri.parse(id).path ?: id))
        }
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "application/yowindow"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(intent, Localizer.get("Share"))
    }
}
