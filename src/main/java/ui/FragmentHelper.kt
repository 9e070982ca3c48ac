package ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import yo.app.R

/** The photo editor's fragments. */
object FragmentHelper {
    /** The editor step shown now in the editor's container, null before the first. */
    @JvmStatic
    fun findFragment(manager: FragmentManager): Fragment? = manager.findFragmentById(R.id.sky_eraser_fragment_container)
}
