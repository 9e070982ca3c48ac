package widgetview;

import android.os.Build;

import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;

/**
 * How one clock or forecast widget looks, taken from the widget settings and the widget's own
 * entry when its views are built.
 */
public class ClockWidgetState {
    public int widgetId;
    public WidgetSettings.Theme theme;
    public boolean boldFont;
    public boolean roundedCorners;
    /**
     * Only the top corners are rounded (a strip joined to a panel below it).
     */
    public boolean roundedTop;
    public int backgroundColor;
    public float backgroundAlpha;
    public int textColor;
    public String iconSetName;
    /**
     * The widget shows its weather (temperature, icon, wind).
     */
    public boolean weatherEnabled = true;
    /**
     * The configuration button is left out: from Android 12 the launcher offers it, and a widget
     * without controls has none.
     */
    public boolean configButtonHidden;

    public static ClockWidgetState create(WidgetSettings settings, WidgetInfo info) {
        ClockWidgetState state = new ClockWidgetState();
        state.widgetId = info.infoId;
        state.theme = settings.getTheme();
        state.boldFont = settings.getBoldFont();
        state.roundedCorners = settings.getRoundedCorners();
        state.roundedTop = settings.getRoundedCorners();
        state.backgroundColor = settings.getBackgroundColor();
        state.backgroundAlpha = settings.getBackgroundAlpha();
        state.textColor = settings.getTextColor();
        state.iconSetName = settings.getIconSet();
        state.configButtonHidden = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || !info.getShowControls();
        return state;
    }
}
