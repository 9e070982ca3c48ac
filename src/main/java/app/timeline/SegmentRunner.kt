package app.timeline

/**
 * Runs segments [from, cb0+1), [cb0+1, cb1+1), ..., [cb_n+1, untilExclude),
 * where cb_k is the index of the k-th callback, invoking each callback's action
 * at the end of its segment. Callbacks whose index is outside [from, untilExclude) are skipped.
 * @param from index of the first segment
 * @param untilExclude index after the last segment
 */
fun CommentEditFragment.CommentsViewModel.runSegments(driver: CommentEditFragment, from: Int, untilExclude: Int, vararg callbacks: Callback) {
    // filter callbacks we want to run on this interval
    val callbacks = callbacks.filter {from <= it.until() && it.until() < untilExclude}
        .sortedWith{ a, b -> a.until().compareTo(b.until()) }
    // Callbacks are sorted by index, so segments run in ascending order. Example: from=0,
    // untilExclude=10, callbacks at 5 and 2 run [0,3), action, [3,6), action, [6,10).
    var offset = from
    callbacks.forEach { cb ->
        val cbUntil = cb.until() + 1
        runRange(driver, offset, cbUntil)
        cb.action().invoke(driver)
        offset = cb.until() + 1
    }

    // Runs the tail after the last callback, or the whole range when no callback applies.
    if(offset < untilExclude) {
        runRange(driver, offset, untilExclude)
    }
}
