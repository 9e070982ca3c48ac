/*
 * A fragment host that also accepts a Fragment to attach.
 */
package app.screen;

import androidx.fragment.app.Fragment;

import host.FragmentHost;

public interface FragmentHandler extends FragmentHost {
    void attachFragment(Fragment fragment);
}
