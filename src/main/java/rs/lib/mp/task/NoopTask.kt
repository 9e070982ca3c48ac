package rs.lib.mp.task

/**
 * A Task that does nothing when started.
 */
class NoopTask(owner: Owner? = null) : Task() {

    /**
     * Marker only; the owner argument is not stored.
     */
    interface Owner

    /**
     * Never calls done(), so the task does not finish on its own.
     */
    override fun doStart() {
        // Does nothing
    }
}
