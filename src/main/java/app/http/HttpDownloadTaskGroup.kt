package app.http

import okhttp3.Response

class HttpDownloadTaskGroup(url: String) : ByteArrayTask(url) {
    /**
     * The group runs one child that inherits its headers, manual flag and processor.
     */
    override fun doInit() {
        val bodyTask = BodyReaderTask(this, this.url)
        bodyTask.headers = this.headers
        bodyTask.manual = this.manual
        bodyTask.processor = processor
        add(bodyTask)
    }

    class BodyReaderTask(
        private val host: ByteArrayTask,
        url: String
    ) : HttpGetTask(url) {

        override fun processResponse(response: Response) {
            host.response = this.response
            host.responseHeaders = responseHeaders
            // The whole body is read into memory. The processor runs only when the host then holds
            // bytes.
            host.data = response.body?.byteStream()?.readBytes()
            host.data?.let { data ->
                processor?.process(data)
            }
        }
    }
}
