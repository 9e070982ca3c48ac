package yo.host.worker

import android.os.Handler
import java.util.concurrent.Executor

/**
 * Executor that runs every task on one Handler; setInstance must be called before getInstance.
 */
class HandlerExecutor private constructor(private val handler: Handler): Executor {
    companion object {
        private var current: HandlerExecutor? = null

        /**
         * Throws Error instead of returning null so a missing setInstance fails fast.
         */
        @JvmStatic
        fun getInstance(): HandlerExecutor = current ?: throw Error("NOT initialized")

        val instance: HandlerExecutor
            @JvmName("instance") get() = getInstance()

        @JvmStatic
        fun setInstance(handler: Handler) {
            // A later call replaces the handler for all users of getInstance.
            current = HandlerExecutor(handler)
        }
    }

    override fun execute(task: Runnable) {
        handler.post(task)
    }
}
