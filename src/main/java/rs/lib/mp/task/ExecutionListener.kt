package rs.lib.mp.task

/**
 * What a CoroutineTaskExecution runs in its coroutine, and what it calls once that has finished.
 */
abstract class ExecutionListener {
    abstract fun onRun()

    abstract fun onFinish()
}
