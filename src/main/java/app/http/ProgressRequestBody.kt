/*
 * Wraps an OkHttp request body so that every chunk written to the network is counted and reported
 * to a ProgressListener. writeTo places a CountingSink between the delegated body and the real
 * sink. CountingSink calls onStart on the first write and onProgress after each write, as a
 * percent of contentLength. It calls onComplete when the count equals that length.
 */
package app.http

import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

/**
 * Wraps a request body and reports upload progress to [callback].
 */
internal class ProgressRequestBody(
    private val delegate: RequestBody,
    private val callback: ProgressListener
) : RequestBody() {

    private var countingSink: CountingSink? = null

    override fun writeTo(sink: BufferedSink) {
        countingSink = CountingSink(sink)
        val bufferedSink = countingSink?.buffer()
        delegate.writeTo(bufferedSink!!)
        bufferedSink.flush()
    }

    override fun contentLength() = delegate.contentLength()

    override fun contentType() = delegate.contentType()

    interface ProgressListener {
        fun onStart()
        fun onProgress(percent: Int)
        fun onComplete()
    }

    inner class CountingSink(delegate: Sink) : ForwardingSink(delegate) {

        private var bytesWritten: Long = 0

        override fun write(source: Buffer, byteCount: Long) {
            if (bytesWritten == 0L)
                callback.onStart()

            super.write(source, byteCount)
            // Flushing each chunk makes the reported count follow bytes passed downstream, not
            // bytes held in a buffer.
            flush()

            bytesWritten += byteCount
            // Example: 250 of 1000 bytes gives 100 * 250 / 1000 = 25.
            callback.onProgress((100f * bytesWritten / contentLength()).toInt())

            if (bytesWritten == contentLength())
                callback.onComplete()
        }
    }

}
