package yo.widget.clock;

import widget2.WidgetProviderBase;

/**
 * The clock home-screen widget (provider id 5).
 */
public class ClockWidgetProvider extends WidgetProviderBase {
    public ClockWidgetProvider() {
        super(5);
    }
}
