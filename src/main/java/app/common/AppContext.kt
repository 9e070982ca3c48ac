package app.common

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.http.NetworkMonitor
import rs.lib.mp.thread.GlThreadController
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.Options

/**
 * Holds the application instance and a main-thread handler.
 */
object AppContext {
    /**
     * Both must be assigned at startup; reading either earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appName: String
    lateinit var application: Application

    val context: Context
        @JvmName("context") get() = application

    /**
     * Created on first use, so application must already be set by then.
     */
    val mainHandler: Handler by lazy {
        Handler(application.mainLooper)
    }

    /**
     * What stopped the application's start, if anything; the activities show it instead of
     * their content.
     */
    @JvmField
    var startupError: Throwable? = null

    /**
     * True when the native library failed to load; nothing loads it under Robolectric.
     */
    @JvmField
    var isRsLibLoadError = false

    fun isInitialized(): Boolean = this::application.isInitialized

    /**
     * Set when the app's resources fail to load at start; the same error as startupError.
     */
    var resourcesLoadError: Throwable?
        get() = startupError
        set(value) {
            startupError = value
        }

    @JvmStatic
    fun init(appName: String, application: Application) {
        this.appName = appName
        this.application = application
        // The main thread's controller, before any task or timer of the start runs on it.
        val mainThreadController = HandlerThreadController(mainHandler)
        ThreadControllerRegistry.mainThreadController = mainThreadController
        ThreadControllerRegistry.registerController(mainThreadController, application.mainLooper.thread)
    }

    @JvmStatic
    val instance: AppContext
        @JvmName("instanceValue") get() = this

    @JvmStatic
    fun getInstance(): AppContext = this

    @JvmStatic
    fun get(): AppContext = this

    val isMainThread: Boolean
        get() = Looper.myLooper() == Looper.getMainLooper()

    val androidApp: Application
        get() = application

    @JvmStatic
    fun getContext(): Context = application

    val handler: Handler
        get() = mainHandler

    /**
     * The controller of the Android main thread.
     */
    @JvmStatic
    fun getMainThreadController(): GlThreadController = App.getMainThreadController()

    val mainThread: GlThreadController
        get() = App.getMainThreadController()

    val app: AppContext
        get() = this

    operator fun invoke(): AppContext = this

    /**
     * The main thread's controller, as getMainThreadController().
     */
    @JvmStatic
    fun getThreadController(): GlThreadController = App.getMainThreadController()

    @JvmStatic
    fun isNetworkAvailable(): Boolean = NetworkMonitor.isConnected()

    /**
     * The store the app's state is kept in (the options); refresh() writes the changes still
     * waiting to be saved at once, so what is read next (the widgets' registry) is what is stored.
     */
    @JvmStatic
    fun getRepository(): Options = YoModel.options

    /** The app's state is written now: the options' pending changes are saved. */
    fun update() {
        getRepository().refresh()
    }
}
