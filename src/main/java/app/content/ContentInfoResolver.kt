package app.content

import android.net.Uri

/**
 * Where a content uri's file lives, told by the provider that serves it: the device's own storage
 * (files, downloads, media) or a cloud drive. Other providers are neither.
 */
object ContentInfoResolver {
    class ContentInfo(val authority: String) {
        val isLocalFile: Boolean
            get() = authority in LOCAL
        val isCloud: Boolean
            get() = authority in CLOUD
    }

    private val LOCAL = setOf(
        "com.android.externalstorage.documents",
        "com.android.providers.downloads.documents",
        "com.android.providers.media.documents",
        "media",
        "downloads"
    )
    private val CLOUD = setOf(
        "com.google.android.apps.docs.storage",
        "com.google.android.apps.docs.storage.legacy"
    )

    /** Null when the uri names no provider. */
    @JvmStatic
    fun resolve(uri: String): ContentInfo? {
        val authority = Uri.parse(uri).authority ?: return null
        return ContentInfo(authority)
    }
}
