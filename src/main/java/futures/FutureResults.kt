package futures

import java.util.concurrent.Future

/**
 * Reads a finished future's value.
 */
object FutureResults {
    /**
     * The value, or null when the future failed or was cancelled.
     */
    @JvmStatic
    fun <T> getResult(future: Future<T>): T? = try {
        future.get()
    } catch (e: Exception) {
        null
    }
}
