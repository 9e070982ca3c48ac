/*
 * Fragment activity base that delays its real setup until an injected Scheduler is idle. onCreate
 * keeps or removes a fragment restored into the container, then runs onHostReady at once if the
 * scheduler is already idle, or schedules it otherwise. onHostReady shows an incompatibility
 * dialog on a startup error; otherwise it calls initContent and fills the container from
 * createFragment. The destroyed flag and hostReadyFlag are shared between the lifecycle callbacks
 * and that possibly late task, so a task arriving after onDestroy does nothing and the destroy
 * hooks run only once the host became ready.
 */
package app.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.common.AppContext
import app.log.Logger
import app.locale.Localizer
import app.common.DebugFlags
import app.common.Scheduler
import app.common.Task2
import app.diagnostics.CrashReporter
import yo.app.R
import yo.lib.mp.model.StoreUtil

abstract class BaseFragmentActivity<F : Fragment> : FragmentActivity {

    /**
     * Source of readiness: isIdle decides whether setup runs now, and schedule runs it later.
     */
    private val asyncResources: Scheduler

    /**
     * Bundle from onCreate, kept until a fragment is attached so initContent and createFragment
     * still see it when readiness comes later.
     */
    private var savedState: Bundle? = null
    internal var hostReadyFlag = false
    internal var destroyed = false
    /**
     * Id of the view holding the fragment; -1, the value left by the one-argument constructor,
     * turns off all fragment handling.
     */
    private var fragmentContainerId = -1
    private var currentFragment: F? = null
    private var immersiveEnabled = true // used on API 29+

    @JvmField
    protected var logTag = this::class.simpleName

    init {
        Logger.log("YoFragmentActivity()")
        // Runs for every instance, before either constructor body.
        Logger.setEnabled(true)
    }

    constructor(asyncResources: Scheduler) {
        this.asyncResources = asyncResources
    }

    constructor(asyncResources: Scheduler, fragmentId: Int) {
        this.asyncResources = asyncResources
        this.fragmentContainerId = fragmentId
    }

    /**
     * Tells the user that the app can't run on this device and offers to open the store page.
     */
    private fun showIncompatibleDialog() {
        val builder = AlertDialog.Builder(this)
        // Only reached from onHostReady after startupError was found non-null, so the title
        // carries that error.
        var title = ":( ${AppContext.startupError}"
        builder.setMessage(
        Localizer.translate("This version of the app is not compatible with your device.") + " " +
        Localizer.translate("Please, install YoWindow from Google Play."))
        builder.setTitle(title)
        builder.setPositiveButton(Localizer.translate("Open Google Play")) { di, i -> openStorePage(this, di, i) }
        // Hands the exception to CrashReporter without throwing it, recording that the dialog was
        // shown.
        CrashReporter.report(RuntimeException("Resource NOT found dialog shown"))
        val dialog = builder.create()
        // Any dismissal, by the button or otherwise, finishes the activity, since it cannot run on
        // this device.
        dialog.setOnDismissListener { di -> finishOnDismiss(this, di) }
        dialog.show()
    }

    private fun attachFragment() {
        var fragment = createFragment(savedState)
        // createFragment returns null by default; then nothing is attached and savedState is kept.
        if (fragment == null) return
        currentFragment = fragment
        // commitAllowingStateLoss lets the replace go through even after the state was saved, at
        // the cost of the transaction not being part of that saved state.
        supportFragmentManager.beginTransaction().replace(fragmentContainerId, fragment!!).commitAllowingStateLoss()
        savedState = null
    }

    override fun finish() {
        Logger.log("${this.javaClass.simpleName}.finish()")
        super.finish()
    }

    override fun onBackPressed() {
        if (!this.isAsyncReady) {
            this.goBack()
        }

        // the current fragment may handle the back press itself
        val k = if (fragmentContainerId != -1 && supportFragmentManager.findFragmentById(fragmentContainerId) is BaseFragment)  {
            supportFragmentManager.findFragmentById(fragmentContainerId) as BaseFragment
        }
        else null

        if (k != null && k.handleBackPressed()) {
            return
        }

        goBack()
    }

    private fun handleBackOnTaskRoot() {
        // Only on Android 10, a task root with an empty back stack finishes with
        // finishAfterTransition instead of the default back handling; every other case uses the
        // default.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && isTaskRoot && supportFragmentManager.backStackEntryCount == 0) {
           finishAfterTransition()
        } else super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stored before the ready task can run synchronously below, since onHostReady reads it.
        savedState = savedInstanceState

        Logger.log("${this.javaClass.simpleName}.onCreate()")

        var resourcesReady = asyncResources.isIdle
        var fragment: Fragment?
        if (fragmentContainerId != -1) {
            fragment = supportFragmentManager.findFragmentById(fragmentContainerId)
        }
        else fragment = null

        // Fragments that are not BaseFragment count as restorable. Example: scheduler busy and a
        // fragment found, it is removed; idle but isRestorable false, removed; idle and
        // restorable, kept.
        var restorable = if (fragment is BaseFragment) fragment.isRestorable() else true
        if (fragment != null && (!resourcesReady || !restorable)) {
            Logger.log("${this.javaClass.simpleName}.onCreate(): removing current fragment")
            // commitNow removes it synchronously, so a synchronous onHostReady below already finds
            // the container empty and creates a fresh fragment.
            supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        }
        if (resourcesReady && fragment != null) {
            @Suppress("UNCHECKED_CAST")
            currentFragment = fragment as F
        }

        val hostReadyTask = object: Task2 {
            override fun run() {
                // A scheduled run may come after onDestroy; it then skips all setup.
                if (destroyed) return
                hostReadyFlag = true
                onHostReady()
            }
        }
        if (resourcesReady) hostReadyTask.run()
        else asyncResources.schedule(hostReadyTask)
    }

    override fun onDestroy() {
        if (logEnabled) Logger.log("${this.javaClass.simpleName}.onDestroy()")
        // A second onDestroy throws under DebugFlags.isDebug and is otherwise ignored.
        if (destroyed) {
            if (DebugFlags.isDebug) {
                throw RuntimeException("Already destroyed")
            }
            return
        }
        destroyed = true
        // Destroy hooks run only if the ready task ran, so they never tear down content that
        // initContent did not build.
        if (hostReadyFlag) {
            onPreDestroy()
        }
        super.onDestroy()
        if (hostReadyFlag) {
            onPostDestroy()
        }
        currentFragment = null
    }

    override fun onPause() {
        if (logEnabled) Logger.log("${this.javaClass.simpleName}.onPause()")
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (logEnabled) Logger.log("${this.javaClass.simpleName}.onResume()")
    }

    override fun onStart() {
        super.onStart()
        if (logEnabled) Logger.log("${this.javaClass.simpleName}.onStart()")
    }

    override fun onStop() {
        if (logEnabled) Logger.log("${this.javaClass.simpleName}.onStop()")
        super.onStop()
    }

    /**
     * Template method with common code.
     */
    internal fun onHostReady() {
        Logger.log("${this.javaClass.simpleName}.onHostReady(): $destroyed")
        if (destroyed) return

        if (AppContext.startupError != null) {
            showIncompatibleDialog()
            return
        }
        initContent(savedState)

        // On API 29+ with immersiveEnabled and outside night mode, the whole systemUiVisibility
        // value is set to the light navigation bar flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && immersiveEnabled && !resources.getBoolean(R.bool.isNightMode)) {
            val window = window
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        // reuse the fragment already in the container, otherwise create a new one
        if (fragmentContainerId != -1 && !isFinishing) {
            // Reads the container again, so a fragment kept in onCreate is reused and
            // attachFragment only runs when it is empty.
            currentFragment = supportFragmentManager.findFragmentById(fragmentContainerId) as F?

            if (currentFragment == null) attachFragment()
        }
    }

    /**
     * Initialises activity content once the host is ready.
     *
     * @param savedInstanceState State passed to [onCreate].
     */
    protected abstract fun initContent(savedInstanceState: Bundle?)

    /**
     * Default gives no fragment, so a subclass that does not override it gets an empty container.
     */
    protected open fun createFragment(savedInstanceState: Bundle?): F? {
        return null
    }

    /**
     * Called right before super.onDestroy().
     */
    protected fun onPreDestroy() {
    }

    /**
     * Called right after super.onDestroy().
     */
    protected fun onPostDestroy() {
    }

    protected fun goBack() {
        handleBackOnTaskRoot()
    }

    /**
     * Reads the scheduler live rather than hostReadyFlag; true as soon as it is idle.
     */
    val isAsyncReady: Boolean
        get() = asyncResources.isIdle

    companion object {
        /**
         * Off by default; gates only the lifecycle log lines.
         */
        private var logEnabled = false

        init {
            // Runs once when the class is initialized, before any instance exists.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        /**
         * Opens the app's store page and finishes the activity.
         *
         * @param dialog The related dialog.
         * @param id The clicked button.
         */
        private fun openStorePage(activity: BaseFragmentActivity<*>, dialog: DialogInterface, id: Int) {
            val storePageUrl = StoreUtil.productPageUrl
            val intent = Intent(Intent.ACTION_VIEW)
            // NEW_TASK starts the store page in its own task, so it outlives this activity, which
            // finishes right after.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.data = Uri.parse(storePageUrl)
            activity.startActivity(intent)
            activity.finish()
        }

        private fun finishOnDismiss(activity: BaseFragmentActivity<*>, dialog: DialogInterface) {
            activity.finish()
        }
    }
}
