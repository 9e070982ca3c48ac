package yo.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import app.activity.BaseFragment
import app.debug.MainFragment
import app.host.YoHost
import app.locale.Localizer
import yo.lib.mp.model.server.YoServer
import yo.tv.settings.TvSettingsActivity
import yo.app.R
import yo.host.ui.landscape.PritaVanActivity

/**
 * The TV start screen: the main window (a MainFragment) in its root layout, and beside it the
 * navigation (the locations, search and settings). The organizer opens as its own activity.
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
            childFragmentManager.beginTransaction().replace(R.id.tv_main, MainFragment())
                .replace(R.id.tv_navigation, NavigationFragment()).commit()
        }
    }

    override fun onStart() {
        super.onStart()
        // The navigation lists the locations once the model is loaded.
        YoHost.getInstance().loadModel { if (isAdded && !navigation.isInitialized) navigation.startLocationTracking() }
    }

    private val navigation: NavigationFragment
        get() = childFragmentManager.findFragmentById(R.id.tv_navigation) as NavigationFragment

    /** The navigation's controller: the main window's fragment, with its window and location back stack. */
    fun getController(): MainFragment = checkNotNull(mainFragment)

    /** A location was picked in the navigation: the main window takes the focus. */
    fun onItemSelected() {
        mainFragment?.view?.requestFocus()
    }

    fun openSearch() {
        val intent = Intent(requireContext(), TvSearchActivity::class.java)
        intent.putExtra("extraLocationServerUrl", YoServer.locationServerUrl)
        intent.putExtra("extraLanguage", Localizer.currentLanguage())
        startActivityForResult(intent, REQUEST_SEARCH)
    }

    fun openSettings() {
        startActivity(Intent(requireContext(), TvSettingsActivity::class.java))
    }

    /**
     * A place found by the search joins the navigation's locations and is selected; a landscape picked in the
     * organizer becomes the main window location's landscape.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ORGANIZER && resultCode == Activity.RESULT_OK) {
            val landscapeId = data?.getStringExtra("selectedLandscapeId") ?: return
            getController().win.setLandscapeForLocation(landscapeId, data.getBooleanExtra("extra_select_to_geo_location", false))
        }
        if (requestCode != REQUEST_SEARCH || resultCode != Activity.RESULT_OK || data == null) return
        navigation.addLocation(data.getStringExtra("extraLocationId"), data.getStringExtra("extraName"))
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
        startActivityForResult(intent, REQUEST_ORGANIZER)
    }

    fun openPritaVanLegacy(params: Bundle?) {
        val intent = Intent(requireContext(), PritaVanActivity::class.java)
        if (params != null) intent.putExtras(params)
        startActivity(intent)
    }

    companion object {
        private const val REQUEST_SEARCH = 1
        private const val REQUEST_ORGANIZER = 2
    }
}
