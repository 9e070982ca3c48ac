package yo.widget.clock;

import widget2.WidgetConfigActivity;

/**
 * Configures a new or existing clock widget (provider id 5).
 */
public class ClockWidgetConfigurationActivity extends WidgetConfigActivity {
    public ClockWidgetConfigurationActivity() {
        super(5);
    }
}
