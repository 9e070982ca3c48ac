/*
 * Marker interface that adds nothing to the fragment callbacks it extends.
 */
package app.screen;

import host.FragmentCallbacks;

public interface CompositeHandler extends FragmentCallbacks {
}
