package yo.widget.clock;

import widget2.WidgetConfigActivity;

/**
 * Configures a new or existing small clock widget (provider id 6).
 */
public class ClockSmallWidgetConfigurationActivity extends WidgetConfigActivity {
    public ClockSmallWidgetConfigurationActivity() {
        super(6);
    }
}
