/*
 * Records each network request on the app thread, announces it to listeners, and throws when one
 * URL is requested too often. Each call normalizes the URL, dispatches a DownloadEvent, and drops
 * stored events older than a minute from the front of recentRequests. It then counts the remaining
 * non-cancelled events for that URL. Manual requests skip the count but are still stored.
 */
package app.http

import app.common.App
import app.common.Log2
import app.diagnostics.CrashReporter
import app.sound.TimeFormat
import app.util.IntFormat
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

object DownloadRateLimiter {
    /**
     * Events are only ever appended, so the list stays in start-time order and purging only needs
     * to look at the front.
     */
    private val recentRequests = ArrayList<DownloadEvent>()

    @JvmStatic
    var downloadEvents: Signal<DownloadEvent> = Signal()
        private set

    @JvmStatic
    fun enqueue(inUrl: String, e: Exception?, detail: String?, manual: Boolean) {
        var url = inUrl
        App.threadController.checkThread()

        url = IntFormat.normalizeUrl(url)
        val downloadEvent = DownloadEvent(url)
        val startTime = TimeFormat.now()
        downloadEvent.startTime = startTime
        downloadEvent.isCancelled = manual
        downloadEvent.detail = detail
        downloadEvent.error = e
        // Listeners get the event before the limit check, so they see it even if this call then
        // throws.
        this.downloadEvents.dispatch(downloadEvent)

        // purge old events
        val duration = 60 * 1000L
        var i = 0
        // Drops front events whose age is over 60000 ms or negative. For example, an event that
        // started 61 s earlier is removed, while one that started 59 s earlier stops the loop. At
        // most 1000 removals happen per call.
        while (i < 1_000) {
            if (recentRequests.size == 0) break
            val event2 = recentRequests[0]
            val dtEventMs = startTime - event2.startTime
            if (dtEventMs <= duration && dtEventMs >= 0) break
            recentRequests.removeAt(0)
            i++
        }
        if (i == 1_000) {
            CrashReporter.recordException(IllegalStateException("Too many iterations"))
        }

        if (!manual) {
            // count recent requests to the same url
            var count = 0
            var i = 0
            var n = recentRequests.size
            while (i < n) {
                val request = recentRequests[i]
                if (!request.isCancelled && request.url == downloadEvent.url) count++
                i++
            }

            // Only earlier events are counted, because this one is added afterwards. So the
            // twelfth automatic request to a URL within a minute throws, and it is never stored.
            if (count > 10) {
                CrashReporter.setStringKey("url", downloadEvent.url)
                CrashReporter.setStringKey("stack", downloadEvent.error?.let { Log2.stackTraceOf(it) })
                error("more than 10 requests per minute")
            }
        }
        recentRequests.add(downloadEvent)
    }


    class DownloadEvent(val url: String) : Event("download") {
        var startTime: Long = 0
        var isCancelled: Boolean = false
        var error: Exception? = null
        var detail: String? = null
    }
}
