/*
 * Static helper that wraps the given actions map in a new RemoteViews.
 */
package clockwidget;

import android.widget.RemoteViews;

import java.util.Map;

public final class RemoteViewsFactory {
    public static RemoteViews create(Map actionsMap) {
        return new RemoteViews(actionsMap);
    }
}
