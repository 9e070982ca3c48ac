/*
 * Hosts the advanced settings screen. The activity sets its title and supplies
 * AdvancedSettingsFragment, which builds its preferences from the advanced_settings XML and uses a
 * GeneralSettingsMenu model. Clicks are routed by preference key, compared without regard to case.
 * Some keys end the activity with a result code for the caller, while others open a dialog or the
 * blocked commenters screen.
 */
package yo.host.ui.options

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import app.activity.BaseHostActivity
import app.options.comments.BlockedCommentersViewModel
import app.debug.ServerDomainDialog
import debugmenu.GeneralSettingsMenu
import debugmenu.SettingsMenu
import app.host.YoHost
import app.locale.Localizer
import settings.SettingsFragment
import yo.app.R
import yo.host.ui.options.comments.BlockedCommentersActivity
import yo.lib.mp.model.YoModel

class AdvancedActivity : BaseHostActivity<Fragment>(YoHost.instance.launchListener, android.R.id.content) {

    override fun initContent(savedInstanceState: Bundle?) {
        title = Localizer.translate("Advanced")
    }

    override fun createFragment(savedInstanceState: Bundle?): Fragment {
        return AdvancedSettingsFragment()
    }

    class AdvancedSettingsFragment : SettingsFragment(R.xml.advanced_settings) {

        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            val key = preference.key
            val activity: Activity = requireActivity()
            val result = true
            // send_report finishes with result 5, and advertising finishes with result 8. When
            // email is unavailable, a thank-you toast is shown before finishing.
            if ("send_report".equals(key, true)) {
                if (!YoModel.isEmailAvailable) {
                    Toast.makeText(requireActivity(), Localizer.translate("Thank you!"), Toast.LENGTH_SHORT).show()
                }
                activity.setResult(5)
                activity.finish()
            } else if ("root_domain".equals(key, true)) {
                ServerDomainDialog.showServerDialog(requireContext())
            } else if ("advertising".equals(key, true)) {
                activity.setResult(8)
                activity.finish()
            } else if ("blocked_accounts".equals(key, true)) {
                startActivity(Intent(requireActivity(), BlockedCommentersActivity::class.java))
            } else if ("banned_accounts".equals(key, true)) {
                // Opens the same screen as blocked_accounts, but sets the mode extra to banned.
                val intent = Intent(requireActivity(), BlockedCommentersActivity::class.java)
                intent.putExtra(BlockedCommentersViewModel.EXTRA_MODE, BlockedCommentersViewModel.MODE_BANNED)
                startActivity(intent)
            } else {
                // Unknown keys return false so the base class can handle the click.
                return false
            }
            return result
        }

        override fun createModel(): SettingsMenu {
            return ViewModelProvider(this).get(GeneralSettingsMenu::class.java)
        }
    }
}
