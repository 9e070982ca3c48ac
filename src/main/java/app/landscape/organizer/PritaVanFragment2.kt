/*
 * Hosts PritaVanBrowseFragment inside its own layout's fragment container and hands it this
 * fragment's arguments. When YoModel asks for full-screen activities, it first adds the immersive
 * flag to the window's system UI visibility.
 */
package app.landscape.organizer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.activity.BaseFragment
import yo.app.R
import yo.lib.mp.model.YoModel

class PritaVanFragment2 : BaseFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The immersive flag is OR-ed into the current flags, so flags that are already set stay
        // in place.
        if (YoModel.toForceFullScreenActivities) {
            val decorView = requireActivity().window.decorView
            val uiOptions = decorView.systemUiVisibility
            val newUiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE
            decorView.systemUiVisibility = newUiOptions
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val arguments = arguments
        val fragment = PritaVanBrowseFragment()
        // The child reads these with requireArguments, so this fragment must itself be given
        // arguments.
        fragment.setArguments(arguments)
        val fragmentManager = childFragmentManager
        fragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.tv_landscape_organizer_fragment, container, false)
    }
}
