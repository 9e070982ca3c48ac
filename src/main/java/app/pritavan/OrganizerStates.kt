package app.pritavan

import pritavan.CreateLandscapeRequest
import pritavan.LandscapeSection
import pritavan.SectionEvent
import ui.DeleteDialogRequest

/**
 * Whether the photo discovery (camera/gallery hint) is shown over the organizer.
 */
class SelectModeState(isActive: Boolean) : SectionEvent(isActive) {
    var isActive: Boolean
        get() = visible
        set(value) {
            visible = value
        }
}

/**
 * The landscape shown in the organizer's current section, with the actions of its menu.
 */
data class CurrentLandscapeState(var item: LandscapeItem? = null, var actions: ActionModeState = ActionModeState(false)) : LandscapeSection {
    override val modeState: ActionModeState
        get() = actions

    override val currentLandscape: LandscapeItem?
        get() = item
}

/**
 * A list dialog (the add-landscape menu) to show; a request with enabled false shows none.
 */
class ListDialogState(@JvmField val request: DeleteDialogRequest) : CreateLandscapeRequest(request) {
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
class UnlockDialogData(@JvmField val show: Boolean, @JvmField val landscapeId: String) : DeleteDialogRequest(show)
