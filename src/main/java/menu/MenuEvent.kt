package menu

import app.menu.StorageAccessReason
import appcommon.PhotoFlowRequest

/**
 * Why the organizer asks for the landscapes storage to be set up: to save a landscape into it, or
 * to restore the landscapes kept there.
 */
enum class MenuEvent(override val reason: StorageAccessReason) : PhotoFlowRequest {
    SAVE_LANDSCAPE(StorageAccessReason.SAVE_LANDSCAPE), RESTORATION(StorageAccessReason.RESTORATION)
}
