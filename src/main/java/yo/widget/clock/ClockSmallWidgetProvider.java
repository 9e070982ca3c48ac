package yo.widget.clock;

import widget2.WidgetProviderBase;

/**
 * The small clock home-screen widget (provider id 6).
 */
public class ClockSmallWidgetProvider extends WidgetProviderBase {
    public ClockSmallWidgetProvider() {
        super(6);
    }
}
