package widget;

import android.widget.RemoteViews;

/**
 * Callback that lets an owner apply extra settings to RemoteViews built elsewhere.
 */
public interface RemoteViewsUpdater {
    void updateViews(RemoteViews views);
}
