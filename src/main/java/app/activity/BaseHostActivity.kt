/*
 * AppCompat host activity that defers content setup until its asynchronous resources are ready,
 * read from a Scheduler or, when built with a TaskAsyncAccess, from that task access. onCreate
 * shows an incompatibility dialog on a startup error; otherwise it registers a lifecycle observer,
 * keeps or removes a fragment restored into the container, and runs onHostReady now or once
 * resources are ready. onHostReady activates the observer, calls initContent and fills the
 * container from createFragment. The destroyed and hostReady flags, shared with that possibly late
 * task, make a late run do nothing and gate the destroy hooks. Subclasses swap fragments later
 * with attachFragment or replaceFragment.
 */
package app.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import app.common.AppContext
import app.log.Logger
import app.globals.AppServices
import app.locale.Localizer
import app.common.DebugFlags
import app.common.Scheduler
import app.common.Task2
import runtime.TaskAsyncAccess
import app.diagnostics.CrashReporter
import yo.app.R
import yo.lib.YoActivityCallbackListener
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel

abstract class BaseHostActivity<F : Fragment> : AppCompatActivity {

    /**
     * Null when built from a TaskAsyncAccess; readiness then comes from taskAsyncAccess instead.
     */
    private val hostAsyncResources: Scheduler?
    private lateinit var onActivityStartListener: YoActivityCallbackListener
    private var started = false
    /**
     * Consumed by restoreFragment, which clears it after passing it to createFragment.
     */
    private var savedInstanceState: Bundle? = null
    internal var hostReady = false
    internal var destroyed = false
    private var currentFragment: F? = null
    private var containerId = -1
    /**
     * Assigned only by the two TaskAsyncAccess constructors.
     */
    private lateinit var taskAsyncAccess: TaskAsyncAccess
    /**
     * Subclasses may clear it to skip the light navigation bar set in onHostReady.
     */
    @kotlin.jvm.JvmField protected var immersiveEnabled = true // used on API 29+

    companion object {
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        @kotlin.jvm.JvmField
        var debugEnabled = false

        private fun openStorePage(activity: BaseHostActivity<*>, di: DialogInterface, i1: Int) {
            val storePageUrl = StoreUtil.productPageUrl
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.data = Uri.parse(storePageUrl)
            activity.startActivity(intent)
            activity.finish()
        }

        private fun finishOnDismiss(activity: BaseHostActivity<*>, di: DialogInterface) {
            activity.finish()
        }
    }

    constructor(hostAsyncResources: Scheduler?) {
        this.hostAsyncResources = hostAsyncResources
    }

    constructor(hostAsyncResources: Scheduler?, fragmentId: Int) : this(hostAsyncResources) {
        this.containerId = fragmentId
    }

    /**
     * Delegates with a null Scheduler so isAsyncReady and onCreate fall back to this task access.
     */
    constructor(taskAsyncAccess: TaskAsyncAccess) : this(null as Scheduler?) {
        this.taskAsyncAccess = taskAsyncAccess
    }

    constructor(taskAsyncAccess: TaskAsyncAccess, fragmentId: Int) : this(null as Scheduler?) {
        this.containerId = fragmentId
        this.taskAsyncAccess = taskAsyncAccess
    }

    /**
     * Tells the user that the app can't run on this device and offers to open the store page.
     */
    private fun showIncompatibleDialog() {
        val builder = AlertDialog.Builder(this)
        var title = ":( ${AppContext.startupError}"
        builder.setMessage(
        Localizer.translate("This version of the app is not compatible with your device.") + " " +
        Localizer.translate("Please, install YoWindow from Google Play."))
        builder.setTitle(title)
        builder.setPositiveButton(Localizer.translate("Open Google Play")) { di, i1 -> openStorePage(this, di, i1) }
        // Reports the exception to CrashReporter without throwing, marking that the dialog
        // appeared.
        CrashReporter.report(RuntimeException("Resource NOT found dialog shown"))
        val dialog = builder.create()
        // Every way of closing the dialog finishes the activity.
        dialog.setOnDismissListener { di -> finishOnDismiss(this, di) }
        dialog.show()
    }

    private fun handleBackOnTaskRoot() {
        // Android 10 task roots with an empty back stack finish via finishAfterTransition; all
        // other cases take the default back handling.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && isTaskRoot && supportFragmentManager.backStackEntryCount == 0) {
            finishAfterTransition()
        } else super.onBackPressed()
    }

    private fun restoreFragment() {
        // createFragment returns null by default; then nothing is attached, but savedInstanceState
        // is still cleared below, so a later call gets null.
        currentFragment = createFragment(savedInstanceState)
        currentFragment?.let {
            supportFragmentManager.beginTransaction().replace(containerId, it).commitAllowingStateLoss()
        }
        savedInstanceState = null
    }

    /**
     * Replaces without animation; containerId must have been given to a constructor.
     */
    protected fun attachFragment(fragment: F) {
        currentFragment = fragment
        supportFragmentManager.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss()
    }

    /**
     * Replaces currently attached fragment with new fragment using transition animations
     */
    fun replaceFragment(fragment: F) {
        currentFragment = fragment
        // Fade in and out for the entering and leaving fragments; the second pair is used only if
        // the transaction is popped from a back stack.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_out, R.anim.fade_in)
            .replace(containerId, fragment)
            .commitAllowingStateLoss()
    }

    override fun finish() {
        Logger.log("${this.javaClass.simpleName}.finish()")
        super.finish()
    }

    override fun onBackPressed() {
        if (!this.isAsyncReady) {
            goBack()
        }

        // the current fragment may handle the back press itself
        var k = if (containerId != -1 && supportFragmentManager.findFragmentById(containerId) is BaseFragment)
            supportFragmentManager.findFragmentById(containerId) as BaseFragment
        else null

        // handleBackPressed returning true means the fragment consumed the press.
        if (k != null && k.handleBackPressed()) {
            return
        }

        goBack()
    }

    /**
     * Runs after super.onCreate and before the startup error check, so it sees every creation,
     * even one that ends in the incompatibility dialog.
     */
    protected open fun onPreCreate(savedInstanceState: Bundle?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onPreCreate(savedInstanceState)
        // Stored before the ready task can run synchronously below, since onHostReady reads it.
        this.savedInstanceState = savedInstanceState

        Logger.log("${this.javaClass.simpleName}.onCreate(): intent -> " + intent)

        // Returns before the lifecycle listener is created, so onHostReady must not run in this
        // case or the lateinit listener is read unset.
        if (AppContext.startupError != null) {
            showIncompatibleDialog()
            return
        }

        val lifecycle = getLifecycle()
        onActivityStartListener = YoActivityCallbackListener(lifecycle)
        onActivityStartListener.callbacks.add(CrashReportListener)
        // The listener is inactive until onHostReady turns it on.
        getLifecycle().addObserver(onActivityStartListener)

        // Example: with a Scheduler given, its isIdle decides; with a null Scheduler,
        // taskAsyncAccess.isReady() does.
        var resourcesReady = if (hostAsyncResources != null) hostAsyncResources.isIdle
        else taskAsyncAccess.isReady()
        var fragment: Fragment?
        if (containerId != -1) {
            fragment = supportFragmentManager.findFragmentById(containerId)
        }
        else fragment = null

        // Non-BaseFragment fragments count as restorable; a fragment survives only if resources
        // are ready and it is restorable.
        var restorable = if (fragment is BaseFragment) fragment.isRestorable() else true
        if (fragment != null && (!resourcesReady || !restorable)) {
            Logger.log("${this.javaClass.simpleName}.onCreate(): removing current fragment")
            // commitNow removes it synchronously, so onHostReady, even when run just below, finds
            // the container empty and creates a new fragment.
            supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        }
        if (resourcesReady && fragment != null) {
            @Suppress("UNCHECKED_CAST")
            currentFragment = fragment as F
        }

        val hostReadyTask = object : Task2 {
            override fun run() {
                // The task may arrive after onDestroy; it then leaves hostReady false and skips
                // setup.
                if (destroyed) return
                hostReady = true
                onHostReady()
            }
        }

        if (resourcesReady) hostReadyTask.run()
        else {
            if (hostAsyncResources == null) {
                // Re-checks readiness, which may have changed since resourcesReady was read.
                if (!taskAsyncAccess.isReady()) {
                    if (debugEnabled) {
                        Logger.info(javaClass.simpleName, "waiting for taskAsyncAccess ...")
                    }
                    // This listener only logs; hostReadyTask itself is handed to runWhenReady.
                    taskAsyncAccess.currentTask().onFinishSignal.addListener {
                        if (debugEnabled) {
                            Logger.info(this@BaseHostActivity.javaClass.simpleName, "taskAsyncAccess finished")
                        }
                    }
                }
                taskAsyncAccess.runWhenReady(hostReadyTask)
            }
            // Does nothing when the task access path was taken, so hostReadyTask is queued only once.
            hostAsyncResources?.schedule(hostReadyTask)
        }

        if (YoModel.toForceFullScreenActivities) {
            val decorView = window.decorView
            // ORs the immersive flag into the current flags; when resources were ready,
            // onHostReady has already run and its light navigation bar flag is kept.
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    override fun onDestroy() {
        if (debugEnabled) Logger.log("${this.javaClass.simpleName}.onDestroy()")
        // A repeated onDestroy throws under DebugFlags.isDebug and otherwise returns without side
        // effects.
        if (destroyed) {
            if (DebugFlags.isDebug) {
                throw RuntimeException("Already destroyed")
            }
            return
        }
        destroyed = true
        // Hooks run only when the ready task ran, so they pair with what initContent built.
        if (hostReady) {
            onPreDestroy()
        }
        super.onDestroy()
        if (hostReady) {
            onPostDestroy()
        }
        currentFragment = null
    }

    override fun onPause() {
        if (debugEnabled) Logger.log("${this.javaClass.simpleName}.onPause()")
        super.onPause()
    }

    override fun onRestart() {
        super.onRestart()
        if (debugEnabled) Logger.log("${this.javaClass.simpleName}.onRestart()")
    }

    override fun onResume() {
        super.onResume()
        if (debugEnabled) Logger.log("${this.javaClass.simpleName}.onResume()")
    }

    override fun onStart() {
        super.onStart()
        // True between onStart and onStop.
        started = true
        if (debugEnabled) {
            Logger.log("${this.javaClass.simpleName}.onStart()")
        }
    }

    override fun onStop() {
        started = false
        if (debugEnabled) Logger.log("${this.javaClass.simpleName}.onStop()")
        super.onStop()
    }

    /**
     * Template method with common code.
     */
    internal fun onHostReady() {
        if (debugEnabled) {
            Logger.info(javaClass.simpleName, "onHostReady: $destroyed")
        }
        if (destroyed) {
            return
        }
        // The observer exists here because onHostReady is only reached after onCreate passed the
        // startup error check and created it.
        onActivityStartListener.setActive(true)

        initContent(savedInstanceState)

        // On API 29+ with immersiveEnabled and outside night mode, systemUiVisibility is replaced
        // by the light navigation bar flag alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && immersiveEnabled && !resources.getBoolean(R.bool.isNightMode)) {
            val window = window
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        // reuse the fragment already in the container, otherwise create a new one
        if (containerId != -1 && !isFinishing) {
            // Re-reads the container so a fragment kept in onCreate is reused; restoreFragment
            // runs only when it is empty.
            currentFragment = supportFragmentManager.findFragmentById(containerId) as F?

            if (currentFragment == null) restoreFragment()
        }
    }

    /**
     * Initialize activity content once the host is ready.
     *
     * @param savedInstanceState The state from the previous call, might be null
     */
    protected abstract fun initContent(savedInstanceState: Bundle?)

    /**
     * Default gives no fragment, so restoreFragment attaches nothing.
     */
    protected open fun createFragment(savedInstanceState: Bundle?): F? {
        return null
    }

    /**
     * Called right before super.onDestroy().
     */
    protected open fun onPreDestroy() {
    }

    /**
     * Called right after super.onDestroy().
     */
    protected open fun onPostDestroy() {
    }

    protected open fun goBack() {
        handleBackOnTaskRoot()
    }

    /**
     * Null before any fragment is set or found, and after onDestroy.
     */
    val fragment: F?
        get() = currentFragment

    /**
     * Evaluated on each read from the Scheduler if present, else from taskAsyncAccess.
     */
    val isAsyncReady: Boolean
        get() = hostAsyncResources?.isIdle ?: taskAsyncAccess.isReady()

    /**
     * Callback added to the lifecycle observer; it ignores its argument and only calls the
     * session's onActivity when a session exists.
     */
    private object CrashReportListener : (Any?) -> Unit {
        fun reportError(e: Any?): Unit {
            AppServices.session?.onActivity()
        }

        override fun invoke(p1: Any?): Unit = reportError(p1)
    }
}
