package app.debug

import android.content.Intent
import android.net.Uri

/**
 * The app's share links (ShareController makes them under DOMAIN_URI_PREFIX) carry the landscape
 * URL in their "link" parameter.
 */
object DeepLinkIntents {
    const val DOMAIN_URI_PREFIX = "https://links.example"

    @JvmStatic
    fun isDeepLink(intent: Intent): Boolean {
        if (Intent.ACTION_VIEW != intent.action) return false
        val uri = intent.data ?: return false
        return uri.toString().startsWith(DOMAIN_URI_PREFIX) && getLink(uri) != null
    }

    @JvmStatic
    fun getLink(uri: Uri): String? {
        if (uri.isOpaque) return null
        return uri.getQueryParameter("link")
    }
}
