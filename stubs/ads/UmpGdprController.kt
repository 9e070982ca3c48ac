// Stand-in for the consent SDK (Google's User Messaging Platform), which cannot be had here. No
// consent form can be loaded, so consent is neither asked for nor given, and ads would be
// non-personalised.
package ads

import androidx.fragment.app.Fragment
import app.ads.AndroidGdprController
import rs.lib.mp.task.Task

class UmpGdprController : AndroidGdprController {
    override fun isConsentRequired() = false

    override fun isConsentGiven() = false

    override fun isPersonalizedAdsAllowed() = false

    override fun prepare() {
    }

    override fun createTask(): Task = object : Task() {
        override fun doStart() {
            done()
        }
    }

    override fun showConsentForm(fragment: Fragment) {
    }
}
