package app.timeline

/**
 * An action that runSegments runs once the step at index `until` has run.
 */
class Callback(private val until: Int, private val action: (CommentEditFragment) -> Unit) {
    fun until(): Int = until

    fun action(): (CommentEditFragment) -> Unit = action
}
