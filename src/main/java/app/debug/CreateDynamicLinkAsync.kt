package app.debug

import android.net.Uri
import app.log.Logger
import com.google.firebase.dynamiclinks.ShortDynamicLink
import kotlinx.coroutines.channels.Channel
import yo.host.worker.HandlerExecutor

/**
 * Waits for the short dynamic link task of the given URL and returns its short link, or null on failure.
 */
suspend fun createDynamicLinkAsync(url: String): Uri? {
    // A conflated channel used only to suspend until the task completes. The listener runs on the
    // handler executor.
    val channel = Channel<Unit>(Channel.CONFLATED)
    val task = ShareController.createShortLinkTask(url)
    task.addOnCompleteListener(HandlerExecutor.getInstance()) { channel.trySend(Unit) }
    // The coroutine stays suspended until the task completes, whether it succeeds or fails. A
    // failed task throws from result and yields null.
    channel.receive()
    return try {
        (task.result as ShortDynamicLink).shortLink
    } catch (t: Exception) {
        Logger.logException(t)
        null
    }
}
