package app.menu

import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi

/*
 * The menus' calls in the forms they use (getters of the model's properties).
 */

internal fun LandscapeManifest.getSurpriseMenuUi(): LandscapeSurpriseMenuUi? = surpriseMenuUi
