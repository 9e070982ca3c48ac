/*
 * Hosts PritaVanFragment and returns its PritaVanResult to the caller as the activity result. The
 * view model is bound to the fragment in one of two ways: right away in initContent when a
 * restored fragment already exists, or when a newly created fragment fires fragmentReady. Its
 * onResult callback writes the result into Intent extras, maps the result code and finishes the
 * activity.
 */
package yo.host.ui.landscape

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.pritavan.PritaVanViewModel
import app.landscape.ui.putResultExtras
import rs.lib.mp.event.EventListener
import app.host.YoHost
import app.activity.BaseHostActivity
import yo.app.R
import yo.lib.mp.model.ui.PritaVanResult

class PritaVanActivity : BaseHostActivity<PritaVanFragment>(YoHost.instance.launchListener, R.id.fragment_placeholder) {
    private var viewModel: PritaVanViewModel? = null

    private fun setupViewModel(fragment: Fragment) {
        // Scoped to the fragment, so repeated calls for the same fragment get the same view model
        // instance.
        val vm: PritaVanViewModel = ViewModelProvider(fragment, ViewModelFactory.getInstance()).get(PritaVanViewModel::class.java)
        vm.onResult = { returnResult(it) }
        viewModel = vm
    }

    private fun returnResult(result: PritaVanResult) {
        val intent = Intent()
        result.putResultExtras(intent)
        setResultAndFinish(toActivityResultCode(result), intent)
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.landscape_organizer_activity)
        val fragmentById = supportFragmentManager.findFragmentById(R.id.fragment_placeholder)
        if (fragmentById != null) {
            setupViewModel(fragmentById)
        }
    }

    override fun createFragment(savedInstanceState: Bundle?): PritaVanFragment {
        val fragment = PritaVanFragment()
        // Passes the launching intent's extras through as the fragment's arguments.
        fragment.arguments = intent.extras
        fragment.fragmentReady.addListener(object : EventListener<Fragment> {
            override fun onEvent(value: Fragment?) {
                setupViewModel(value as Fragment)
            }
        })
        return fragment
    }

    protected fun setResultAndFinish(resultCode: Int, intent: Intent?) {
        setResult(resultCode, intent)
        finish()
    }

    // Maps the organizer's result codes 10 and 11 to RESULT_OK and RESULT_CANCELED
    private fun toActivityResultCode(result: PritaVanResult): Int {
        // Any code other than 10 or 11 is passed through unchanged as the activity result code.
        return when (result.resultCode) {
            10 -> {
                -1
            }
            11 -> {
                0
            }
            else -> result.resultCode
        }
    }
}
