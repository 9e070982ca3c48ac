/*
 * Base for widget presenters: onUpdate handles refreshes and onIntent reports whether an intent
 * was consumed.
 */
package clockwidget;

import android.content.Intent;

public abstract class WidgetPresenter {
    public abstract void onUpdate();

    public abstract boolean onIntent(Intent intent);
}
