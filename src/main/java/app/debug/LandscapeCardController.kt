/*
 * Opens a landscape card in the PritaVan screen. It builds a LandscapeItem for the current
 * landscapeId, packs scroll and reply-to-comment arguments, logs an analytics event, and then asks
 * the host window to open it. All public entry points end in openLandscapeCard; the URL-based ones
 * first split the URL with LandscapeUrlParser. That method sets landscapeId and parentName before
 * calling showLandscapeCard, which reads both. openPackage is separate: it launches an installed
 * app or falls back to a store link.
 */
package app.debug

import android.net.Uri
import app.diagnostics.Analytics2
import app.pritavan.LandscapeItem
import app.view.LandscapeComment
import app.viewitems.NativeCategory
import app.core.AnalyticsCategory
import app.log.Logger
import app.state.Devices
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeCardController(var controller: PritaVanController) {
    /**
     * Default target, used only if showLandscapeCard were reached without openLandscapeCard
     * setting an id.
     */
    private var landscapeId: String = "http://landscape." + YoModel.rootDomain + "/l/634"
    private var parentName: String? = "parent 1"

    /**
     * The title is the last path segment, so ".../l/634" gives "634", or the whole URL when there
     * is no segment. The thumbnail is resolved from that title for remote ids and through
     * NativeCategory for native ones; any other id gets null.
     */
    private fun createCard(url: String): LandscapeItem {
        val landscapeItem = LandscapeItem("some other category", url)
        landscapeItem.isEnabled = true
        var title = Uri.parse(url).lastPathSegment
        if (title == null) {
            title = url
        }
        landscapeItem.title = title
        landscapeItem.thumbnailUrl = when {
            LandscapeInfo.isRemote(url) -> {
                LandscapeServer.resolvePhotoThumbnailUrl(landscapeItem.title)
            }
            LandscapeInfo.isNative(url) -> NativeCategory.getThumbnailUrl(url)
            else -> null
        }
        return landscapeItem
    }

    private fun showLandscapeCard() {
        val item = createCard(landscapeId)
        // The scroll target repeats the landscape id, and the reply params wrap parentName with
        // the built item as a JSON string.
        val args: MutableMap<String?, Any?> = HashMap()
        val params = LandscapeComment(parentName, item)
        args["extra_scroll_to_landscape"] = landscapeId
        args["extra_scroll_to_middle"] = true
        args["reply_to_comment_params"] = params.toJsonString()
        val eventProperties: MutableMap<String, String> = HashMap()
        eventProperties["name"] = "view_landscape_card_open_landscape"
        Analytics2.logEvent(AnalyticsCategory.CATEGORY_ACTION, eventProperties)
        controller.host.win.openPritaVan(landscapeId, args)
    }

    fun openFromUrl(url: String) {
        val parts = LandscapeUrlParser.parseLandscapeUrl(url)
        openLandscapeCard(parts.title, parts.subtitle)
    }

    /**
     * Overwrites both fields before showing. Because comment defaults to null, a call without a
     * comment clears any earlier parentName.
     */
    fun openLandscapeCard(landscapeId: String, comment: String? = null) {
        Logger.info(TAG, "openLandscapeCard: $landscapeId, comment=$comment")
        this.landscapeId = landscapeId
        parentName = comment
        showLandscapeCard()
    }

    fun attach(controller: PritaVanController) {
        this.controller = controller
    }

    /**
     * Opens the card of a landscape URL or id.
     */
    fun open(landscapeId: String) {
        openLandscapeCard(landscapeId)
    }

    /**
     * Opens the card of a landscape at the comment named in the URL's "#commento-" fragment.
     */
    fun openComment(url: String) {
        openFromUrl(url)
    }

    /**
     * Opens the card of the landscape that a comment URL (".../l/634#commento-...") names.
     */
    fun openLandscapeUrl(url: String) {
        openFromUrl(url)
    }

    /**
     * Opens an app of the landscape's maker: launches it when installed, else its store page.
     */
    fun openPackage(packageName: String, landscapeId: String?) {
        Logger.info(TAG, "openPackage: $packageName, landscapeId=$landscapeId")
        // Throws IllegalStateException if the host fragment is not attached to an activity.
        val activity = controller.host.requireActivity()
        val launch = activity.packageManager.getLaunchIntentForPackage(packageName)
        if (launch != null) {
            activity.startActivity(launch)
            return
        }
        // Reached only when the package has no launch intent, for example when it is not
        // installed.
        Devices.openUrl("market://details?id=$packageName")
    }

    companion object {
        private const val TAG = "LandscapeCardController"
    }
}
