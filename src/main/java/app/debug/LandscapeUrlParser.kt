/*
 * Splits a landscape comment URL into a title holding the landscape id or URL and a subtitle
 * holding the comment from the fragment.
 */
package app.debug

import android.net.Uri

object LandscapeUrlParser {
    fun parseLandscapeUrl(url: String): MainScreenTexts {
        return parseUrlParts(url)
    }

    private fun parseUrlParts(url: String): MainScreenTexts {
        val uri = Uri.parse(url)
        val result = MainScreenTexts()
        val comment = uri.fragment?.let { it.replace("commento-", "") }
        checkNotNull(comment)
        result.subtitle = comment
        var shortUri = Uri.Builder()
            .scheme(uri.scheme).authority(uri.authority).path(uri.path).build()
        result.title = shortUri.toString()
        val landscapeId = checkNotNull(shortUri.lastPathSegment)
        // Non-numeric ids are turned into prefixed landscape ids
        try {
            landscapeId.toInt()
        } catch (e: NumberFormatException) {
            result.title = "com.yowindow.$landscapeId"
        }
        return result
    }
}
