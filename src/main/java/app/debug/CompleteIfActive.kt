/*
 * Deferred callback that finishes a completion task unless it was cancelled.
 */
package app.debug

internal class CompleteIfActive(
    private val task: ShareController.ShareTask.CompletionTask
) : Function0<Unit> {
    override fun invoke() {
        if (task.isCancelled) return
        task.done()
    }
}
