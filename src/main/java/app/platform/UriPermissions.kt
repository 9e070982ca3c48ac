/*
 * Takes, releases and checks persisted grants on a content uri, always asking for read and write
 * together.
 */
package app.platform

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The persisted read/write grants on document trees (the landscape storage folder the user picks).
 */
object UriPermissions {
    private const val FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    @JvmStatic
    fun takePermission(context: Context, uri: Uri) {
        context.contentResolver.takePersistableUriPermission(uri, FLAGS)
    }

    @JvmStatic
    fun releasePermission(context: Context, uri: Uri) {
        context.contentResolver.releasePersistableUriPermission(uri, FLAGS)
    }

    @JvmStatic
    fun hasPermission(context: Context, uri: Uri): Boolean {
        // A grant counts only for this exact uri, and only when both read and write were
        // persisted.
        return context.contentResolver.persistedUriPermissions.any {
            it.uri == uri && it.isReadPermission && it.isWritePermission
        }
    }
}
