package hh;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.widget.RemoteViews;

import app.host.YoHost;
import app.widget2.RemoteViewsHelper;
import yo.app.R;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.MomentWeather;
import yo.widget.WidgetSettings;

import java.util.Locale;

/**
 * Styles a widget's remote views after the widget settings: the background (its drawable,
 * tinted with the theme's background colour at the chosen opacity), the weather icon from the
 * chosen icon set, and the refresh button while a refresh runs.
 */
public final class WidgetBackgroundHelper {
    private WidgetBackgroundHelper() {
    }

    public static void applyBackground(RemoteViews rv, int id, WidgetSettings theme, int backgroundResId) {
        rv.setImageViewResource(id, backgroundResId);
        RemoteViewsHelper.setOpaqueColorFilter(rv, id, theme.getBackgroundColor());
        RemoteViewsHelper.setImageAlpha(rv, id, Math.round(theme.getBackgroundAlpha() * 255));
    }

    /**
     * Icon set "color" takes the coloured icons, any other set the plain ones. With no weather
     * the app icon stands in.
     */
    public static void setWeatherIcon(RemoteViews rv, int id, String iconSet, MomentModel model) {
        setWeatherIcon(rv, id, iconSet, model.weather, model.isNight());
    }

    public static void setWeatherIcon(RemoteViews rv, int id, String iconSet, MomentWeather weather, boolean isNight) {
        Context context = YoHost.getInstance().getContext();
        int offset = YoHost.getInstance().getModel().getIconManager().pickNativeIconOffset(weather, isNight);
        int resId = 0;
        if (offset != -1) {
            String prefix = "color".equals(iconSet) ? "weather_icons_color_large_" : "weather_icons_large_";
            resId = context.getResources().getIdentifier(prefix + String.format(Locale.US, "%02d", offset), "drawable", context.getPackageName());
        }
        rv.setImageViewResource(id, resId != 0 ? resId : R.drawable.ic_yowindow_transparent);
    }

    /**
     * With rounded corners (Android 12 and later) the buttons keep clear of the corners: half the
     * system corner radius at each side, a quarter of it above them. A
     * compact layout has no room to spare and keeps the layout's margins.
     */
    public static void applyLayout(RemoteViews rv, WidgetSettings theme, boolean compact) {
        if (compact || !theme.getRoundedCorners() || Build.VERSION.SDK_INT < 31) {
            return;
        }
        Context context = YoHost.getInstance().getContext();
        float cornerRadius = context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_background_radius);
        RemoteViewsHelper.setHorizontalMargins(rv, R.id.buttons_container, cornerRadius / 2);
        rv.setViewLayoutMargin(R.id.buttons_container, RemoteViews.MARGIN_TOP, cornerRadius / 4, TypedValue.COMPLEX_UNIT_PX);
    }

    /**
     * Shows the icon iconIndex (the base id plus the picker's offset) in the icon set iconName:
     * "color" takes the coloured icon of the same offset.
     */
    public static void bind(RemoteViews rv, int id, String iconName, int iconIndex) {
        int resId = iconIndex;
        if ("color".equals(iconName)) {
            resId = iconIndex - R.drawable.weather_icons_large_00 + R.drawable.weather_icons_color_large_00;
        }
        rv.setImageViewResource(id, resId);
    }

    /**
     * The refresh button dims while a refresh runs.
     */
    public static void applyRefreshState(RemoteViews rv, WidgetSettings theme, boolean refreshing) {
        RemoteViewsHelper.setOpaqueColorFilter(rv, R.id.btn_refresh, theme.getTextColor());
        RemoteViewsHelper.setImageAlpha(rv, R.id.btn_refresh, refreshing ? 96 : 255);
    }
}
