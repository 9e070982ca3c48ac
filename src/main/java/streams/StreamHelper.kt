package streams

import android.content.Context
import android.net.Uri
import java.io.InputStream

/**
 * Opens content and file Uris through the content resolver.
 */
class StreamHelper(private val context: Context) {
    fun open(uri: Uri): InputStream? = context.contentResolver.openInputStream(uri)

    companion object {
        @JvmStatic
        fun openStream(context: Context, uri: Uri): InputStream? = StreamHelper(context).open(uri)
    }
}
