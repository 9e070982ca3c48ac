package app.stream

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File

/**
 * Hands a landscape kept on the device (its landscape file) to another app.
 */
object LandscapeFileSharing {
    /**
     * A uri that others may read: a content uri landscape is one already; a file landscape goes
     * through the app's file provider.
     */
    fun createFileUri(context: Context, landscapeInfo: LandscapeInfo, authority: String): Uri {
        val id = landscapeInfo.id
        if (id.startsWith("content:")) {
            return Uri.parse(id)
        }
        return FileProvider.getUriForFile(context, authority, File(Uri.parse(id).path ?: id))
    }

    fun createIntent(fileUri: Uri): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "application/yowindow"
        intent.putExtra(Intent.EXTRA_STREAM, fileUri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }
}
