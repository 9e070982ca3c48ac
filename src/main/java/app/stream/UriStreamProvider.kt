package app.stream

import android.content.Context
import android.net.Uri
import java.io.InputStream

/**
 * Opens a content or file Uri through the content resolver; name is the file name the stream
 * stands for, when the Uri does not carry one.
 */
class UriStreamProvider @JvmOverloads constructor(
    private val context: Context,
    val uri: Uri,
    val name: String? = null
) : StreamProvider() {
    override fun open(): InputStream? = context.contentResolver.openInputStream(uri)

    override fun toString(): String = "UriStreamProvider($uri)"
}
