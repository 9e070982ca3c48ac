package yo.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import app.activity.BaseFragment
import app.debug.MainFragment
import yo.app.R
import yo.host.ui.landscape.PritaVanActivity

/**
 * The TV start screen: the main window (a MainFragment) in its root layout. The organizer opens
 * as its own activity.
 */
class TvRootFragment : BaseFragment() {
    init {
        logTag = "TvRootFragment"
    }

    /** Hides the soft keyboard of the TV screen's window. */
    inner class KeyboardController {
        fun hide() {
            val view = view ?: return
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    private val keyboardController = KeyboardController()

    private val mainFragment: MainFragment?
        get() = childFragmentManager.findFragmentById(R.id.tv_main) as MainFragment?

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.tv_root_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A restored instance gets its main window back from the fragment manager.
        if (mainFragment == null) {
            childFragmentManager.beginTransaction().replace(R.id.tv_main, MainFragment()).commit()
        }
    }

    fun getKeyboardController(): KeyboardController = keyboardController

    /** Back goes to the main window first. */
    fun consumeBackPress(): Boolean = mainFragment?.onBackPressed() ?: false

    fun onNewIntentReceived(intent: Intent) {
        requireActivity().intent = intent
    }

    fun closeWindow() {
        keyboardController.hide()
        childFragmentManager.popBackStack()
    }

    fun openPritaVan(locationId: String?) {
        val intent = Intent(requireContext(), PritaVanActivity::class.java)
        intent.putExtra("locationId", locationId)
        startActivity(intent)
    }

    fun openPritaVanLegacy(params: Bundle?) {
        val intent = Intent(requireContext(), PritaVanActivity::class.java)
        if (params != null) intent.putExtras(params)
        startActivity(intent)
    }
}
