/*
 * A raw loopback ServerSocket on a free port (port 0) accepts one connection on a thread. It reads
 * the request headers up to the blank line and writes a response announcing 100 bytes but sending
 * 5 before the connection closes. The text task created by TaskFactory must then finish with an
 * error event.
 */
package app.http

import app.common.AppContext
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.host.HostStart
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import okhttp3.OkHttpClient

/**
 * A text fetched through the app's http task (TaskFactory's HttpGetGroupTask -> HttpGetTask) from a server that cuts
 * the connection midway through the body.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HttpGetTaskTest {
    @Test
    fun aBodyCutOffMidwayFinishesTheTaskWithAnError() {
        // AppContext and the shared OkHttp client are set before TaskFactory creates the task.
        AppContext.init("test", RuntimeEnvironment.getApplication())
        HttpClientHolder.client = OkHttpClient()
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            server.accept().use { client ->
                val request = client.getInputStream().bufferedReader()
                // readLine gives an empty string at the blank line that ends the headers, or null
                // if the client closed first.
                while (!request.readLine().isNullOrEmpty()) {
                }
                // 100 bytes announced, 5 sent, then the connection closes
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nshort".toByteArray())
                client.getOutputStream().flush()
            }
        }
        val task = TaskFactory.createTextTask("http://127.0.0.1:${server.localPort}/text")
        task.start()
        HostStart.idleUntil { task.isFinished }
        // The server socket is closed only after the task has finished.
        server.close()
        assertTrue(task.isFinished)
        assertNotNull(task.errorEvent)
    }
}
