package rs.lib.mp.task

/**
 * A task that runs the specified lambda and finishes
 */
class CallbackTask(private val callback: () -> Unit): Task() {

    override fun doStart() {
        // Runs synchronously in doStart; if the callback throws, done() is not reached.
        callback()
        done()
    }
}
