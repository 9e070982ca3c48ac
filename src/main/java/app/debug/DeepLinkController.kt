/*
 * Routes the share link carried in an intent's data to the fragment's landscape card controller;
 * after dispose clears the fragment, handle returns without acting.
 */
package app.debug

import android.content.Intent
import app.log.Logger
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * Opens what an incoming share link points at: a landscape's card, or its comment thread.
 */
class DeepLinkController(private var fragment: MainFragment?) {

    fun handle(intent: Intent) {
        val host = fragment ?: return
        val uri = intent.data ?: return
        val link = DeepLinkIntents.getLink(uri) ?: return
        Logger.log("DeepLinkController.handle(), link=$link")
        when {
            // Checked first, so a link that passes both tests opens the comment thread rather than
            // the card.
            LandscapeServer.isLandscapeCommentoUrl(link) -> host.landscapeCardController.openComment(link)
            LandscapeServer.isLandscapeUrl(link) -> host.landscapeCardController.open(link)
            else -> Logger.warn("DeepLinkController: unknown link $link")
        }
    }

    fun dispose() {
        fragment = null
    }
}
