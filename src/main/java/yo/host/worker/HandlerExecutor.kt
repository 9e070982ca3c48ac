package yo.host.worker

import android.os.Handler
import java.util.concurrent.Executor

/**
 * Executor that runs every task on one Handler; initialize must be called before requireInstance.
 */
class HandlerExecutor private constructor(private val handler: Handler): Executor {
    companion object {
        private var instance: HandlerExecutor? = null

        /**
         * Throws Error instead of returning null so a missing initialize fails fast.
         */
        val requireInstance: HandlerExecutor
            get() = instance ?: throw Error("NOT initialized")

        fun initialize(handler: Handler) {
            // A later call replaces the handler for all users of requireInstance.
            instance = HandlerExecutor(handler)
        }
    }

    override fun execute(task: Runnable) {
        handler.post(task)
    }
}
