package widgetview;

import android.content.Context;
import android.widget.RemoteViews;

import app.common.AppContext;
import app.widget2.RemoteViewsHelper;
import yo.app.R;

/**
 * Collects what one widget view shows, then builds its RemoteViews from a layout. The background
 * is the drawable tinted with the colour at the opacity; the device theme keeps the layout's own
 * colours.
 */
public abstract class WidgetBuilder {
    public int backgroundResId;
    public int backgroundColor;
    public float backgroundAlpha = 1f;
    public int textColor = 0xffffff;
    protected int layoutId;
    protected boolean deviceTheme;
    protected final Context context = AppContext.getContext();

    public abstract RemoteViews build();

    public void setLayout(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setDeviceTheme(boolean value) {
        deviceTheme = value;
    }

    protected RemoteViews createViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        if (!deviceTheme && backgroundResId != 0) {
            views.setImageViewResource(R.id.widget_background, backgroundResId);
            RemoteViewsHelper.setOpaqueColorFilter(views, R.id.widget_background, backgroundColor);
            RemoteViewsHelper.setImageAlpha(views, R.id.widget_background, Math.round(backgroundAlpha * 255));
        }
        return views;
    }
}
