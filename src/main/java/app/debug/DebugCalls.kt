package app.debug

import app.guide.NewLandscapesGuide

/*
 * Calls of the debug tools in the forms they use (setters of the guides' properties).
 */

internal fun NewLandscapesGuide.setOpenDialog(value: Boolean) {
    openDialog = value
}

internal fun NewLandscapesGuide.setSilent(value: Boolean) {
    isSilent = value
}
