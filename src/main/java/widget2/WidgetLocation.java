package widget2;

import app.WindowModel;
import app.host.YoHost;
import yo.app.R;
import yo.widget.WidgetInfo;

/**
 * The location one home-screen widget shows, selected from its stored entry, with the live
 * moment model of that location.
 */
public class WidgetLocation extends WindowModel {
    /**
     * How the widget lays out its text.
     */
    public static class Options {
        /**
         * 1: the temperature's text size is fitted to the widget's width.
         */
        public int temperatureSizeMode = 1;

        /**
         * The widget's provider id (3: the forecast widget).
         */
        public int type;
    }

    private final WidgetInfo info;
    private final Options options = new Options();

    public WidgetLocation(WidgetInfo info) {
        super("widget" + info.infoId);
        this.info = info;
        // Selected now: the controller's start reads the location's id (the GL side runs at once
        // when the GL thread is the main one, as in the widgets' process).
        getLocation().mainSelect(info.locationId, () -> {});
        options.type = info.providerId;
    }

    public WidgetInfo getInfo() {
        return info;
    }

    public Options getOptions() {
        return options;
    }

    public Options options() {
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
}
