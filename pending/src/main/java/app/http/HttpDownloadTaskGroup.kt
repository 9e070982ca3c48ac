package app.http

import okhttp3.Response

class HttpDownloadTaskGroup(url: String) : ByteArrayTask(url) {
    /**
     * The group runs one child that inherits its headers, manual flag and processor.
     */
    override fun doInit() {
        val bodyTask = BodyReaderTask(this, this.url)
        bodyTask.setHeaders(this.headers)
        bodyTask.setManual(this.manual)
        bodyTask.setProcessor(getResponseProcessor())
        add(bodyTask)
    }

    class BodyReaderTask(
        private val host: ByteArrayTask,
        url: String
    ) : HttpGetTask(url) {

        override fun onResponse(response: Response) {
            host.setResponseStatus(getResponseStatus())
            host.setResponseHeaders(getResponseHeaders())
            // The whole body is read into memory. The processor runs only when the host then holds
            // bytes.
            host.setBytes(response.body?.byteStream()?.readBytes())
            host.getBytes()?.let { data ->
                getProcessor()?.process(data)
            }
        }
    }
}
