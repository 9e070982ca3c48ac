package rs.lib.mp.task

import app.common.App
import kotlinx.coroutines.CoroutineScope

/**
 * A coroutine task that leaves a value in result when doRun ends; null until then.
 */
abstract class CoroutineResultTask<T>(scope: CoroutineScope = App.backgroundDispatcher) : CoroutineTask(scope) {
    open var result: T? = null
}
