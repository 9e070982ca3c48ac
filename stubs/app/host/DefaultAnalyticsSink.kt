// Stand-in for the analytics service (Firebase Analytics): events and user properties go to the
// app's log instead of a server; a browser link opens in the device's browser.
package app.host

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.common.AnalyticsSink
import android.util.Log

class DefaultAnalyticsSink : AnalyticsSink {

    override fun openBrowser(activity: Activity, url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    override fun setUserProperty(name: String, value: String) {
        Log.i("analytics", "property $name=$value")
    }

    override fun trackEvent(name: String, params: Map<String, String>?) {
        Log.i("analytics", "event $name ${params ?: emptyMap<String, String>()}")
    }
}
