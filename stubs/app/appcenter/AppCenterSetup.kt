// Stand-in for the App Center SDK set-up (crash reports and in-app updates of test builds): the
// App Center SDK is retired and cannot be had here, so initAppCenter starts nothing.
package app.appcenter

import android.app.Activity

class AppCenterSetup {
    var isStarted = false
        private set

    fun initAppCenter(activity: Activity) {
        isStarted = false
    }
}
