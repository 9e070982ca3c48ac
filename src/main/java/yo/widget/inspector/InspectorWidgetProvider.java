package yo.widget.inspector;

import widget2.WidgetProviderBase;

/**
 * The inspector home-screen widget (provider id 4).
 */
public class InspectorWidgetProvider extends WidgetProviderBase {
    public InspectorWidgetProvider() {
        super(4);
    }
}
