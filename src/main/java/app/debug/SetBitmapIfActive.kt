/*
 * Deferred callback that gives a bitmap to its task unless cancelled; a null bitmap throws.
 */
package app.debug

import android.graphics.Bitmap

internal class SetBitmapIfActive(
    private val task: ShareController.BitmapTask,
    private val bitmap: Bitmap?
) : Function0<Unit> {
    override fun invoke() {
        if (task.isCancelled) return
        task.onBitmapReady(checkNotNull(bitmap))
    }
}
