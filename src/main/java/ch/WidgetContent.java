package ch;

import android.content.Context;
import android.widget.RemoteViews;

import app.common.AppContext;

/**
 * What one widget layout shows, filled in by a content builder and turned into remote views by
 * the subclass: the layout, its text colour and its background (drawable, colour and opacity,
 * 0 to 1).
 */
public abstract class WidgetContent {
    protected final Context context = AppContext.getContext();
    protected int layoutId;
    public int textColor;
    public int backgroundColor;
    public float backgroundAlpha;
    public int backgroundResId;

    public void setLayout(int layoutId) {
        this.layoutId = layoutId;
    }

    public abstract RemoteViews createViews();
}
