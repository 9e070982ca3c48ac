package editorsource

/**
 * The screen the landscape editor is opened from.
 */
enum class EditorSource {
    ORGANIZER
}
