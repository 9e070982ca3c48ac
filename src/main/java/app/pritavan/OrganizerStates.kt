package app.pritavan

import ui.DeleteDialogRequest

/**
 * Whether the photo discovery (camera/gallery hint) is shown over the organizer.
 */
class SelectModeState(@JvmField var isActive: Boolean)

/**
 * The landscape shown in the organizer's current section, with the actions of its menu.
 */
data class CurrentLandscapeState(var item: LandscapeItem? = null, var actions: ActionModeState = ActionModeState(false))

/**
 * A list dialog (the add-landscape menu) to show; a request with enabled false shows none.
 */
class ListDialogState(@JvmField val request: DeleteDialogRequest) {
    /** The menu the dialog lists. */
    val menu: DeleteDialogRequest
        get() = request
}

/**
 * The landscape chosen in the scene, null when none.
 */
class SelectedLandscape {
    @JvmField
    var landscapeId: String? = null
}

/**
 * Asks the screen to show the unlock dialog for a premium landscape.
 */
class UnlockDialogData(@JvmField val show: Boolean, @JvmField val landscapeId: String)
