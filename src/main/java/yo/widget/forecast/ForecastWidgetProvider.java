package yo.widget.forecast;

import widget2.WidgetProviderBase;

/**
 * The forecast home-screen widget (provider id 3).
 */
public class ForecastWidgetProvider extends WidgetProviderBase {
    public ForecastWidgetProvider() {
        super(3);
    }
}
