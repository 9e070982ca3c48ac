/*
 * Thin helpers over Android Uri and Base64. Decoding returns null on malformed input, and
 * getLastPathSegment throws IllegalStateException when the URI has no path segment.
 */
package app.http

import android.net.Uri
import android.util.Base64

object UriUtil {
    fun decodeBase64(value: String) : ByteArray? {
        return try {
            Base64.decode(value, Base64.DEFAULT)
        }
        catch (e: Exception) {
            null
        }
    }
    fun encodeUri(value: String): String {
        return Uri.encode(value)
    }

    fun getLastPathSegment(uri: String): String {
        return checkNotNull(Uri.parse(uri).lastPathSegment)
    }
}
