/*
 * Abstract factory that creates an ActivityView for a given Activity.
 */
package app.globals;

import android.app.Activity;

import views.ActivityView;

public abstract class ActivityProvider {
    public abstract ActivityView createView(Activity activity);
}
