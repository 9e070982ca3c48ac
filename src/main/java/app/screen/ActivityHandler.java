/*
 * Extends the activity callbacks with a method that attaches an Activity.
 */
package app.screen;

import android.app.Activity;

import lifecycle.ActivityCallbacks;

public interface ActivityHandler extends ActivityCallbacks {
    void attachActivity(Activity activity);
}
