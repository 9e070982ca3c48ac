/*
 * Declares the outbound analytics calls: opening a URL from an Activity, setting a user property,
 * and tracking named events with string parameters.
 */
package app.common;

import android.app.Activity;

import java.util.Map;

public interface AnalyticsSink {
    void openBrowser(Activity activity, String url);

    void setUserProperty(String name, String value);

    void trackEvent(String name, Map<String, String> params);
}
