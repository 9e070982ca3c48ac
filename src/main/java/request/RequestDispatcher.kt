/*
 * Runs each submitted tile request on a JobDispatcher and passes it to the listener once it fires
 * finished. submit attaches the finished listener before it launches execute, so even a request
 * that completes at once reaches dispatch. dispatch then calls onRequestReady on whichever thread
 * fired finished.
 */
package request

import java.util.concurrent.atomic.AtomicInteger
import rs.lib.mp.event.EventListener
import tiles.TileRequest

class RequestDispatcher {
    var listener: RequestListener? = null
    var busy = false
    private var disposed = false
    private val jobDispatcher = JobDispatcher()
    private val counter = AtomicInteger(0)

    fun dispatch(request: TileRequest) {
        // Once disposed, requests that finish later are ignored.
        if (disposed) return
        request.isCompleted = true
        listener?.onRequestReady(request)
    }

    interface RequestListener {
        fun onRequestReady(request: TileRequest)
    }

    fun submit(request: TileRequest) {
        counter.incrementAndGet()
        request.finished.addPersistentListener(object : EventListener<Boolean?> {
            override fun onEvent(b: Boolean?) {
                dispatch(request)
            }
        })
        jobDispatcher.launch { request.execute() }
    }
}
