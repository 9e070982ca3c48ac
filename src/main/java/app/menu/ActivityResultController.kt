/*
 * Launches other activities for a result and routes the returned result to whoever asked for it.
 * Callers start an intent with startFromFragment, startFromActivity or startFromFragmentDefault.
 * The host then forwards its onActivityResult call here. A listener registered with addListener
 * for that request code gets the result first. Otherwise, only the controller's own requestCode
 * goes to resultEvent, which is emptied after every dispatch, so subscribers must subscribe again
 * before each launch. clear() drops both the signal's subscribers and the per-code listeners.
 */
package app.menu

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.SparseArray
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.log.Logger
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * requestCode is the code startFromActivity and startFromFragmentDefault use, and the only code
 * routed to resultEvent.
 */
class ActivityResultController(private var requestCode: Int = 50) {
    @JvmField
    var resultEvent = Signal<ActivityResult>()
    /**
     * Keyed by request code. Adding a listener for a code that already has one replaces it.
     * Listeners stay registered after they fire, until clear().
     */
    private val listeners = SparseArray<EventListener<ActivityResult?>>()

    private fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?, results: Array<Any?>) {
        val result = buildResult(requestCode, resultCode, data, results)
        resultEvent.dispatch(result)
        // removeAll detaches every subscriber right after dispatch, so each subscription receives
        // at most one result.
        resultEvent.removeAll()
    }

    fun clear() {
        resultEvent.removeAll()
        listeners.clear()
    }

    /**
     * Returns whether the result was handled. Example with requestCode 50 and a listener added for
     * 7: code 7 goes to the listener, 50 goes to resultEvent, and 9 returns false. A listener
     * registered for 50 would take precedence over resultEvent.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, results: Array<Any?>? = null): Boolean {
        Logger.i("ActivityResultController", String.format("onActivityResult: code=%d, result=%d, data=%s", requestCode, resultCode, data))
        // A null results array becomes empty, so ActivityResult.results is never null.
        val results: Array<Any?> = results ?: emptyArray()
        if (listeners.get(requestCode) != null) {
            val result = buildResult(requestCode, resultCode, data, results)
            listeners[requestCode].onEvent(result)
            return true
        }
        if (requestCode != this.requestCode) {
            return false
        }
        dispatchResult(requestCode, resultCode, data, results)
        return true
    }

    fun addListener(requestCode: Int, listener: EventListener<ActivityResult?>) {
        listeners.put(requestCode, listener)
    }

    fun startFromFragment(requestCode: Int, fragment: Fragment, intent: Intent) {
        Logger.i("ActivityResultController", String.format("start: code=%d, %s", requestCode, intent))
        try {
            fragment.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Logger.logException(e)
            Toast.makeText(fragment.activity, "No activity or application found to handle" + (if (intent.action != null)
                ": " + intent.action
            else
                " the intent"), Toast.LENGTH_SHORT).show()
        }
    }

    fun startFromActivity(activity: Activity, intent: Intent) {
        Logger.i("ActivityResultController", String.format("start: code=%d, %s", requestCode, intent))
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Logger.logException(e)
            Toast.makeText(activity, "No activity or application found to handle" + (if (intent.action != null)
                ": " + intent.action
            else
                " the intent"), Toast.LENGTH_SHORT).show()
        }
    }

    fun startFromFragmentDefault(fragment: Fragment, intent: Intent) {
        startFromFragment(requestCode, fragment, intent)
    }

    class ActivityResult {
        @JvmField
        var succeeded: Boolean = false
        @JvmField
        var data: Intent? = null
        @JvmField
        var results: Array<Any?> = emptyArray()
        @JvmField
        var requestCode: Int = 0
        @JvmField
        var resultCode: Int = 0
    }

    companion object {
        private fun buildResult(requestCode: Int, resultCode: Int, data: Intent?, results: Array<Any?>): ActivityResult {
            val result = ActivityResult()
            result.requestCode = requestCode
            result.data = data
            // Only RESULT_OK counts as success. Cancelled and custom codes give false, and
            // resultCode keeps the raw value.
            result.succeeded = (Activity.RESULT_OK == resultCode)
            result.results = results
            result.resultCode = resultCode
            return result
        }
    }
}
