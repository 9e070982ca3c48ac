package app.http

import okhttp3.Response

class HttpDownloadTaskGroup(url: String) : ByteArrayTask(url) {
    /**
     * The group runs one child that inherits its headers and manual flag.
     */
    override fun doInit() {
        val bodyTask = BodyReaderTask(this, this.url)
        bodyTask.headers = this.headers
        bodyTask.manual = this.manual
        add(bodyTask)
    }

    class BodyReaderTask(
        private val host: ByteArrayTask,
        url: String
    ) : HttpGetTask(url) {

        override fun processResponse(response: Response) {
            host.contentType = contentType
            host.responseHeaders = responseHeaders
            // The whole body is read into memory.
            host.data = response.body?.byteStream()?.readBytes()
            host.data?.let { host.response?.process(it) }
        }
    }
}
