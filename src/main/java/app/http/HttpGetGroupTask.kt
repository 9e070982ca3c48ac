/*
 * Runs a GET as a child of a TextTask: doInit copies headers, manual and message to a
 * HostedHttpGetTask, which writes the content type, response headers and body text back to the
 * host.
 */
package app.http

import okhttp3.Response

class HttpGetGroupTask(url: String) : TextTask(url) {

	override fun doInit() {
		val t = HostedHttpGetTask(this, url)
		t.headers = headers
		t.manual = this.manual
		t.message = this.message
		add(t)
	}

	class HostedHttpGetTask(private val host: TextTask, url: String) : HttpGetTask(url) {

		override fun processResponse(response: Response) {
			host.contentType = this.contentType
			host.responseHeaders = this.responseHeaders
			val data = checkNotNull(response.body).string()
			host.text = data
		}
	}
}
