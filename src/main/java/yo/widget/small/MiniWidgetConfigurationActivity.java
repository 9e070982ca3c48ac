package yo.widget.small;

import widget2.WidgetConfigActivity;

/**
 * Configures a new or existing mini widget (provider id 1).
 */
public class MiniWidgetConfigurationActivity extends WidgetConfigActivity {
    public MiniWidgetConfigurationActivity() {
        super(1);
    }
}
