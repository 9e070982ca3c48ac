package app.timeline

/**
 * The driver that a timeline's steps run on (runSegments).
 */
class CommentEditFragment {
    /**
     * A timeline's steps, by index.
     */
    class CommentsViewModel(private val steps: List<(CommentEditFragment) -> Unit>) {
        /**
         * Runs the steps from `from` up to, not including, `untilExclude`, in order.
         */
        fun runRange(driver: CommentEditFragment, from: Int, untilExclude: Int) {
            for (i in from until untilExclude) {
                steps[i].invoke(driver)
            }
        }
    }
}
