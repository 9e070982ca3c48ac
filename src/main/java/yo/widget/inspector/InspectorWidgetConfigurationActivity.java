package yo.widget.inspector;

import widget2.WidgetConfigActivity;

/**
 * Configures a new or existing inspector widget (provider id 4).
 */
public class InspectorWidgetConfigurationActivity extends WidgetConfigActivity {
    public InspectorWidgetConfigurationActivity() {
        super(4);
    }
}
