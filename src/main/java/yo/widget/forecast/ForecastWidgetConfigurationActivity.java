package yo.widget.forecast;

import widget2.WidgetConfigActivity;

/**
 * Configures a new or existing forecast widget (provider id 3).
 */
public class ForecastWidgetConfigurationActivity extends WidgetConfigActivity {
    public ForecastWidgetConfigurationActivity() {
        super(3);
    }
}
