/*
 * Maps thread ids to controllers under one lock, so controllers can be looked up from any thread,
 * mostly for the current one.
 */
package rs.lib.mp.thread

object ThreadControllerRegistry {
    /**
     * Keyed by Thread.id; registering again for the same thread replaces the earlier controller.
     */
    private val controllers = HashMap<Long, GlThreadController>()
    private val lock = Any()

    lateinit var mainThreadController: GlThreadController

    fun getControllerById(threadId: Long): GlThreadController? {
        return synchronized(lock) {
            controllers[threadId]
        }
    }

    fun getControllerFor(thread: Thread): GlThreadController? {
        return getControllerById(thread.id)
    }

    @JvmStatic
    fun getCurrentController(): GlThreadController? {
        return getControllerFor(Thread.currentThread())
    }

    @JvmStatic
    fun getCurrentDeferrer(): Deferrer {
        // Throws IllegalStateException when the current thread has no registered controller.
        return checkNotNull(getCurrentController()).deferrer
    }

    @JvmStatic
    fun registerController(controller: GlThreadController, thread: Thread) {
        synchronized(lock) {
            controllers[thread.id] = controller
        }
    }

    @JvmStatic
    fun unregisterController(thread: Thread) {
        synchronized(lock) {
            controllers.remove(thread.id)
        }
    }
}
