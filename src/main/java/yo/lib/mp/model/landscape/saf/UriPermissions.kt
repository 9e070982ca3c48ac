package yo.lib.mp.model.landscape.saf

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Lasting read and write access to a folder tree that the user picked through the Storage Access
 * Framework.
 */
object UriPermissions {
    private const val FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    fun takePermission(context: Context, uri: Uri) = context.contentResolver.takePersistableUriPermission(uri, FLAGS)

    fun releasePermission(context: Context, uri: Uri) = context.contentResolver.releasePersistableUriPermission(uri, FLAGS)

    fun hasPermission(context: Context, uri: Uri): Boolean =
        context.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission && it.isWritePermission }
}
