package yo.widget.small;

import widget2.WidgetConfigActivity;

/**
 * Configures a new or existing nano widget (provider id 2).
 */
public class NanoWidgetConfigurationActivity extends WidgetConfigActivity {
    public NanoWidgetConfigurationActivity() {
        super(2);
    }
}
