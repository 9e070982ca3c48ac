package yo.widget.small;

import widget2.WidgetProviderBase;

/**
 * The nano home-screen widget (provider id 2).
 */
public class NanoWidgetProvider extends WidgetProviderBase {
    public NanoWidgetProvider() {
        super(2);
    }
}
