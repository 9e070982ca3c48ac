package app.common

import app.sound.Dispatcher
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import rs.lib.mp.thread.GlThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

object App {

    /**
     * Coroutine scopes for work that belongs on the main thread, and for background work.
     */
    val uiDispatcher: Dispatcher by lazy {
        val handler = Handler(Looper.getMainLooper())
        Dispatcher(SupervisorJob() + java.util.concurrent.Executor { handler.post(it) }.asCoroutineDispatcher())
    }

    val backgroundDispatcher: Dispatcher by lazy { Dispatcher(SupervisorJob() + Dispatchers.Default) }

    @JvmStatic
    fun createCalendar(): Calendar {
        // Calendar in the device's default time zone with English locale, so month and day names
        // do not follow the device language.
        return GregorianCalendar(Locale.ENGLISH)
    }

    /** The calling thread's controller, or null on a thread that has none. */
    @JvmStatic
    fun getCurrentThread(): GlThreadController? = ThreadControllerRegistry.getCurrentController()

    /** A new GMT calendar at the current time (DateParser.getNow's callers read local times counted as GMT ms). */
    @JvmStatic
    fun getDefaultCalendar(): Calendar = createGmtCalendar()

    @JvmStatic
    fun getTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    val timeMillis: Long
        @JvmName("timeMillisValue") get() = getTimeMillis()

    @JvmStatic
    fun timeMillis(): Long = getTimeMillis()

    @JvmStatic
    fun now(): Long = getTimeMillis()

    @JvmStatic
    fun currentTimeMillis(): Long = getTimeMillis()

    @JvmStatic
    fun getTimeMs(): Long = getTimeMillis()

    val timeMs: Long
        @JvmName("timeMsValue") get() = getTimeMillis()

    @JvmStatic
    fun timeMs(): Long = getTimeMillis()

    @JvmStatic
    fun currentTime(): Long = getTimeMillis()

    @JvmStatic
    fun currentTimeMs(): Long = getTimeMillis()

    @JvmStatic
    fun timestamp(): Long = getTimeMillis()

    @JvmStatic
    fun time(): Long = getTimeMillis()

    fun getTime(): Long = getTimeMillis()

    @JvmStatic
    fun formatDouble(d: Double, format: String): String {
        // Locale.US keeps '.' as the decimal separator on every device; format must take one
        // Double, e.g. "%.2f".
        return String.format(Locale.US, format, d)
    }

    @JvmStatic
    fun getMainThread(): GlThreadController {
        // A thread that has no controller of its own (a worker or an OkHttp callback) posts to the
        // main one.
        return ThreadControllerRegistry.getCurrentController() ?: ThreadControllerRegistry.mainThreadController
    }

    @JvmStatic
    fun mainThread(): GlThreadController = getMainThread()

    /** The Android main thread's controller, that the model's callers post to (weather updates, opening links). */
    val mainThread: GlThreadController
        @JvmName("mainThreadValue") get() = getMainThreadController()

    @JvmStatic
    fun getThreadController(): GlThreadController = getMainThread()

    @JvmStatic
    fun threadController(): GlThreadController = getMainThread()

    @JvmStatic
    fun get(): GlThreadController = getMainThread()

    @JvmStatic
    fun getThreadChecker(): GlThreadController = getMainThread()

    val threadController: GlThreadController
        @JvmName("threadControllerValue") get() = getMainThread()

    /**
     * When the user last touched the landscape view or picked a menu action, in app time.
     */
    @Volatile
    var lastUserActionTime = 0L

    @JvmStatic
    fun markTouch() {
        lastUserActionTime = currentTimeMillis()
    }

    fun onUserAction() {
        lastUserActionTime = currentTimeMillis()
    }

    @JvmStatic
    fun getInstance(): App = this

    /**
     * For work that may run before any screen (a worker): the Application must have set up the app
     * context, or this throws.
     */
    fun ensureInitialized() {
        check(AppContext.isInitialized()) { "AppContext is not initialized" }
    }

    /**
     * The app thread's controller, as the model's thread checks name it.
     */
    val instance: GlThreadController
        get() = getMainThread()

    /**
     * The controller of the Android main thread.
     */
    @JvmStatic
    fun getMainThreadController(): GlThreadController = ThreadControllerRegistry.mainThreadController

    @JvmStatic
    fun mainThreadController(): GlThreadController = getMainThreadController()

    val mainThreadController: GlThreadController
        @JvmName("mainThreadControllerValue") get() = getMainThreadController()

    val uiThread: GlThreadController
        get() = getMainThreadController()

    @JvmStatic
    fun getModelThreadController(): GlThreadController = getMainThreadController()

    val backgroundThread: GlThreadController
        @JvmName("backgroundThreadValue") get() = getBackgroundThread()

    /**
     * The calling thread's controller, or null on a thread that has none: what a thread makes (a window's location,
     * a sound pool) lives on it, the main window's on its GL thread, the settings' and the notification's on the main one.
     */
    @JvmStatic
    val glThreadController: GlThreadController?
        get() = ThreadControllerRegistry.getCurrentController()

    @JvmStatic
    fun getStorage(): Dispatcher {
        return backgroundDispatcher
    }

    /** Where background tasks (a landscape's save) run: the background dispatcher. */
    @JvmStatic
    fun getExecutor(): Dispatcher = backgroundDispatcher

    /**
     * A fresh seed for a reproducible random sequence.
     */
    @JvmStatic
    fun getRandomSeed(): Long = kotlin.random.Random.nextLong()

    /** A new id that no other call returns (for new files and folders). */
    fun uniqueId(): String = java.util.UUID.randomUUID().toString().replace("-", "")

    @JvmStatic
    fun randomSeed(): Long = getRandomSeed()

    val randomSeed: Long
        @JvmName("randomSeedValue") get() = getRandomSeed()

    @JvmStatic
    fun isAvailable(): Boolean {
        return true
    }

    @JvmStatic
    fun getThreadId(): Long {
        return Thread.currentThread().getId()
    }

    @JvmStatic
    fun getThreadName(): String {
        return Thread.currentThread().toString()
    }

    @JvmStatic
    fun getBackgroundThread(): GlThreadController {
        return ThreadControllerRegistry.mainThreadController
    }
    @JvmStatic
    fun createGmtCalendar(): Calendar {
        // GMT time zone, English locale
        return GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ENGLISH)
    }

    // Compact form of a count, e.g. 1500 -> "1.5k"; a billion and above shows as "∞"
    @JvmStatic
    fun formatCompactNumber(value: Long): String {
        // Negative values match no divisor and fall to SMALL, so they print unscaled.
        val scale = CompactNumberScale.fromValue(value)
        return scale.format(value)
    }
}
