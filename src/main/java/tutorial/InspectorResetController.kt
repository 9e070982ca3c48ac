package tutorial

/**
 * A controller of the inspector that can be cleared and started again from the cleared state.
 */
internal interface InspectorResetController {
    fun reset()

    fun restart()
}
