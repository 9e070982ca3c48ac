package yo.widget.small;

import widget2.WidgetProviderBase;

/**
 * The mini home-screen widget (provider id 1).
 */
public class MiniWidgetProvider extends WidgetProviderBase {
    public MiniWidgetProvider() {
        super(1);
    }
}
