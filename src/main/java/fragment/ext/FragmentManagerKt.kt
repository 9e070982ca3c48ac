/*
 * Extension helpers on FragmentManager that read the most recently listed fragment or remove a
 * fragment by its tag.
 */
package fragment.ext

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

fun FragmentManager.findTopFragment(): Fragment? {
    val fragments = this.fragments
    if (fragments.isEmpty()) {
        return null
    }
    return fragments.last()
}

fun FragmentManager.removeFragmentByTag(tag: String) {
    val targetFragment = findFragmentByTag(tag)
    if (targetFragment != null) {
        val transaction = beginTransaction()
        // commitAllowingStateLoss runs even after the host state was saved, so the removal can be
        // lost on restore.
        transaction.remove(targetFragment).commitAllowingStateLoss()
    }
}
