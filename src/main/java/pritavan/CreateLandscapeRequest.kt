package pritavan

import ui.DeleteDialogRequest

/**
 * Asks the organizer to show the add-landscape dialog that dialogRequest describes.
 */
open class CreateLandscapeRequest(@JvmField val dialogRequest: DeleteDialogRequest)
