package menu

/**
 * Why the organizer asks for the landscapes storage to be set up: to save a landscape into it, or
 * to restore the landscapes kept there.
 */
enum class MenuEvent {
    SAVE_LANDSCAPE, RESTORATION
}
