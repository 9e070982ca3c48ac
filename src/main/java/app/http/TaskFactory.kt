/*
 * Picks the concrete implementation for each abstract task type, so callers depend only on the
 * abstract types. Every call returns a new instance.
 */
package app.http

object TaskFactory {

    fun createDownloadTask(url: String, destinationPath: String): DownloadTask = HttpFileDownloadTask(url, destinationPath)

    fun createBinaryTask(url: String): ByteArrayTask = HttpDownloadTaskGroup(url)

    fun createTextTask(url: String): TextTask = HttpGetGroupTask(url)


    fun createUploadTask(url: String): MultipartFormTask = MultipartFormUploadTask(url)


    fun createJsonPostTask(url: String, text: String): JsonPostTask = HttpPostTextTask(url, text)
}
