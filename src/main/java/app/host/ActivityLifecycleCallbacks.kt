package app.host

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Keeps YoHost's count of started activities, so the host knows whether the app is in front.
 */
class ActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    override fun onActivityStarted(activity: Activity) {
        YoHost.getInstance().incrementActivityCount()
    }

    override fun onActivityStopped(activity: Activity) {
        YoHost.getInstance().decrementActivityCount(true)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
