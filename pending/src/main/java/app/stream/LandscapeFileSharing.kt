package app.stream

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File

/**
 * Hands a landscape's own file (a picture landscape kept on the device) to another app.
 */
object LandscapeFileSharing {
    /**
     * A content uri that others may read: a file:// landscape goes through the app's file
     * provider; a content:// landscape is already one.
     */
    fun createFileUri(context: Context, landscapeInfo: LandscapeInfo, authority: String): Uri {
        val id = landscapeInfo.id
        if (LandscapeInfo.isContentUrl(id)) {
            return Uri.parse(id)
        }
        check(LandscapeInfo.isLocal(id)) { "Not a landscape file, id=$id" }
        return FileProvider.getUriForFile(context, authority, File(id.removePrefix("file://")))
    }

    fun createIntent(fileUri: Uri): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "application/octet-stream"
        intent.putExtra(Intent.EXTRA_STREAM, fileUri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }
}
