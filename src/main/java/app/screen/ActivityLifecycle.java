/*
 * Adds to the activity lifecycle callbacks a setup step that takes an Activity and its display
 * bounds.
 */
package app.screen;

import android.app.Activity;

import host.ActivityLifecycleCallbacks;
import host.DisplayBounds;

public interface ActivityLifecycle extends ActivityLifecycleCallbacks {
    void setupActivity(Activity activity, DisplayBounds displayBounds);
}
