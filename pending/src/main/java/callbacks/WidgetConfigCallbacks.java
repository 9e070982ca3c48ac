package callbacks;

import config.WidgetConfig;

/**
 * Supplies the current widget config and runs configuration that reports back asynchronously.
 */
public interface WidgetConfigCallbacks {

    WidgetConfig getSettings();

    interface ResultCallback {
        void onResult(WidgetConfig settings);
    }

    /**
     * The outcome arrives through resultCallback rather than a return value; firstTime tells a new
     * widget from a re-edit.
     */
    void configure(int widgetId, boolean firstTime, ResultCallback resultCallback);
}
