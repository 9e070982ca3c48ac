package widget2;

import app.host.YoHost;
import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.widget.WidgetInfo;

/**
 * The location one home-screen widget shows, selected from its stored entry, with the live
 * moment model of that location.
 */
public class WidgetLocation {
    /**
     * How the widget lays out its text.
     */
    public static class Options {
        /**
         * 1: the temperature's text size is fitted to the widget's width.
         */
        public int temperatureSizeMode = 1;
    }

    private final WidgetInfo info;
    private final Location location;
    private final MomentModel momentModel;
    private final Options options = new Options();

    public WidgetLocation(WidgetInfo info) {
        this.info = info;
        String name = "widget" + info.infoId;
        location = new Location(YoHost.getInstance().getModel().getLocationManager(), name);
        momentModel = new MomentModel(location, name);
        location.select(info.locationId);
    }

    public WidgetInfo getInfo() {
        return info;
    }

    public Location getLocation() {
        return location;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * The background drawable: rounded unless the widget settings turn rounded corners off.
     */
    public int getBackgroundStyle() {
        return YoHost.getInstance().getModel().getWidgetSettings().getRoundedCorners()
                ? R.drawable.small_widget_background
                : R.drawable.small_widget_square_background;
    }

    public void dispose() {
        momentModel.dispose();
        location.dispose();
    }
}
