/*
 * Wraps a sink so that the first IOException from write, flush or close goes to the callback
 * instead of being thrown; every later call then does nothing.
 */
package app.diskcache

import java.io.IOException
import okio.Buffer
import okio.ForwardingSink
import okio.Sink

open class FaultHidingSink(
    delegate: Sink,
    private val onException: (IOException) -> Unit
) : ForwardingSink(delegate) {
    /**
     * Set by the first failure and never cleared, so no call after that reaches the delegate.
     */
    private var failed: Boolean = false

    override fun close() {
        if (failed) return
        try {
            super.close()
        } catch (e: IOException) {
            failed = true
            onException.invoke(e)
        }
    }

    override fun flush() {
        if (failed) return
        try {
            super.flush()
        } catch (e: IOException) {
            failed = true
            onException.invoke(e)
        }
    }

    override fun write(source: Buffer, byteCount: Long) {
        if (failed) {
            // Consumes the bytes anyway, so the caller's buffer drains as if they had been
            // written.
            source.skip(byteCount)
            return
        }
        try {
            super.write(source, byteCount)
        } catch (e: IOException) {
            failed = true
            onException.invoke(e)
        }
    }

}
