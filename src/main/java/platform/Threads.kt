package platform

import rs.lib.mp.thread.GlThreadController
import rs.lib.mp.thread.ThreadControllerRegistry

/**
 * The thread controllers: the main thread's, and the calling thread's (null on a thread that has none).
 */
object Threads {
    @JvmStatic
    fun main(): GlThreadController = ThreadControllerRegistry.mainThreadController

    @JvmStatic
    fun current(): GlThreadController? = ThreadControllerRegistry.getCurrentController()
}
