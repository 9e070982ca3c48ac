package app.ads

import ads.GdprController
import androidx.fragment.app.Fragment

/**
 * The consent (GDPR) controller on Android, which can show the consent form.
 */
interface AndroidGdprController : GdprController {
    fun showConsentForm(fragment: Fragment)
}
