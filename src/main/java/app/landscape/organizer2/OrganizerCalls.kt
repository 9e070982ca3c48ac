package app.landscape.organizer2

import android.os.Bundle
import app.hud.HudScreen
import app.ui.scheme.BaseLandscapeView
import bundle.BundleConverter
import pelsaLix.PelsaLixBadges
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel

/*
 * The window's native side's calls in the forms it uses.
 */

/** The organizer's parameters as a bundle; none gives none. */
internal fun BundleConverter.toBundle(map: Map<String, Any>?): Bundle? = map?.let { toBundle(it as Map<String, Any?>) }

/** The scene the view shows: its HUD screen. */
internal fun BaseLandscapeView.getScene(): HudScreen = screen

/** The egg hunt's badges on the screen. */
internal fun HudScreen.getPelsaLix(): PelsaLixBadges = eventBox

internal fun PelsaLixModel.setWelcomeSeen(value: Boolean) {
    isWelcomeSeen = value
}
