package app.screen;

import android.app.Activity;

import host.ActivityCallbacks;

/**
 * Activity callbacks plus a way to hand the activity in.
 */
public interface ActivityHandler extends ActivityCallbacks {
    void attachActivity(Activity activity);
}
