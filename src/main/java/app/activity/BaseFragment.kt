package app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.event.Event
import app.log.Logger

/**
 * Base for fragments that build no content until the host activity reports async readiness.
 */
abstract class BaseFragment : Fragment() {
    companion object {
        @JvmField
        var logEnabled = false
    }

    private var myIsReady: Boolean = false
    private var myIsOptionsMenuAvailable = false
    private var myLogTag: String = javaClass.simpleName
    @JvmField
    var attachedFragments = Event<Fragment>()
    @JvmField
    var detachedFragments = Event<Fragment>()
    /** The attach and detach events under the names the organizer's controller listens by. */
    val fragmentAttached: Event<Fragment>
        get() = attachedFragments
    val fragmentDetached: Event<Fragment>
        get() = detachedFragments
    private var isEnabled = true

    /**
     * Only BaseFragmentActivity and BaseHostActivity can hold a fragment back; any other host
     * counts as ready.
     */
    private val isReady: Boolean
        get() {
            val activity = requireActivity()
            if (activity is BaseFragmentActivity<*>) {
                val baseActivity = activity as BaseFragmentActivity<*>
                return baseActivity.isAsyncReady
            }
            if (activity is BaseHostActivity<*>) {
                val baseActivity = activity as BaseHostActivity<*>
                return baseActivity.isAsyncReady
            }

            return true
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (logEnabled) {
            Logger.i(myLogTag, "onAttach")
        }
        attachedFragments.dispatch(this)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        if (logEnabled) {
            Logger.i(myLogTag, "onCreate")
        }
        // Readiness is sampled once here. If the host becomes ready later, this fragment stays
        // without content.
        myIsReady = isReady
    }

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        var view: View? = null
        if (logEnabled) {
            Logger.logFormatted(myLogTag, "onCreateView: myIsReady=%b", myIsReady)
        }
        // Not ready means no view, no options menu, and createContentView is never called.
        if (!myIsReady) {
            return view
        }
        // Uses the value from setOptionsMenuEnabled, so call that before the view is created for
        // it to apply.
        this.setHasOptionsMenu(myIsOptionsMenuAvailable)
        return this.createContentView(layoutInflater, viewGroup, bundle)
    }

    override fun onDestroy() {
        if (logEnabled) {
            Logger.logFormatted(myLogTag, "onDestroy: myIsReady=%b", myIsReady)
        }
        // onContentDestroy runs only when content could have been built, matching the check in
        // onCreateView.
        if (myIsReady) {
            onContentDestroy()
        }
        // Attach listeners are cleared here. Detach listeners stay until onDetach has dispatched
        // to them.
        attachedFragments.removeAll()
        super.onDestroy()
    }

    override fun onDetach() {
        detachedFragments.dispatch(this)
        // Listeners get this last detach and are then dropped, so none outlive the fragment.
        detachedFragments.removeAll()
        super.onDetach()
    }

    override fun onPause() {
        if (logEnabled) {
            Logger.i(myLogTag, "onPause")
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (logEnabled) {
            Logger.i(myLogTag, "onResume")
        }
    }

    override fun onStart() {
        super.onStart()
        if (logEnabled) {
            Logger.i(myLogTag, "onStart")
        }
    }

    override fun onStop() {
        if (logEnabled) {
            Logger.i(myLogTag, "onStop")
        }
        super.onStop()
    }

    protected fun finishWithResult(resultCode: Int, data: Intent?) {
        val activity = requireActivity()
        // The result has to be set before finish so that it reaches the caller.
        activity.setResult(resultCode, data)
        activity.finish()
    }

    open val isBackEnabled: Boolean
        get() = true

    open val isFullScreen: Boolean
        get() = false

    fun setOptionsMenuEnabled(value: Boolean) {
        myIsOptionsMenuAvailable = value
    }

    protected fun setTitle(title: String?) {
        requireActivity().title = title
    }

    fun getLogTag(): String {
        return myLogTag
    }

    open fun createContentView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? = doCreateView(layoutInflater, viewGroup, bundle)

    open fun onContentDestroy() {
        doDestroy()
    }

    // The content teardown under the name the Java fragments override.
    open fun doDestroy() {
    }

    // Back press handling: true when the fragment used it. The host activity asks
    // handleBackPressed, which by default leaves it to onBackPressed.
    open fun onBackPressed(): Boolean = false

    open fun handleBackPressed(): Boolean = handleBackPress()

    // The same under the name the Java fragments override.
    open fun handleBackPress(): Boolean = onBackPressed()

    // Whether the fragment may be restored from saved state when its activity is recreated.
    open fun isRestorable(): Boolean = true

    // A view of this fragment's own content.
    protected fun <T : View> findView(id: Int): T {
        return checkNotNull(requireView().findViewById<T>(id))
    }

    protected fun log(message: String) {
        Logger.i(myLogTag, message)
    }

    protected fun <T : View> findActivityView(id: Int): T {
        return checkNotNull(requireActivity().findViewById<T>(id))
    }

    protected fun getActivityIntent(): Intent {
        return requireActivity().intent
    }

    protected fun refreshOptionsMenu() {
        requireActivity().invalidateOptionsMenu()
    }

    protected fun setLogTag(value: String) {
        myLogTag = value
    }

    // The same content hook under the name the other fragments override: a fragment overrides
    // either createContentView or doCreateView.
    open fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = null

    // The log tag as a property, for the Kotlin fragments that read and set it by that name.
    var logTag: String
        @JvmName("logTagValue") get() = myLogTag
        @JvmName("logTagAssign") protected set(value) {
            myLogTag = value
        }
}
