// Stand-in for Firebase Remote Config (Google's Firebase SDK cannot be had here). Values come from
// the defaults XML resource (<defaultsMap><entry><key/><value/></entry>...); no config server is
// reachable, so a fetch brings no values and activate() keeps the defaults in force.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setDefaultsAsync(int xmlResourceId) {
        Task<Void> task = new Task<>();
        try {
            Map<String, String> values = new HashMap<>();
            // Needs FirebaseApp.initializeApp first: otherwise getInstance gives null here and the
            // task fails with a NullPointerException, whereas the real SDK throws
            // IllegalStateException on getInstance.
            XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(xmlResourceId);
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        values.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
            parser.close();
            synchronized (this) {
                defaults.clear();
                defaults.putAll(values);
            }
        } catch (Exception e) {
            task.setException(e);
            return task;
        }
        task.setResult(null);
        return task;
    }

    /**
     * The settings are ignored here; the real SDK stores them for later fetches.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }

    /** Nothing was fetched, so no values change: false. */
    public Task<Boolean> activate() {
        Task<Boolean> task = new Task<>();
        task.setResult(false);
        return task;
    }

    private synchronized String value(String key) {
        return defaults.get(key);
    }

    public String getString(String key) {
        String v = value(key);
        return v == null ? "" : v;
    }

    public boolean getBoolean(String key) {
        String v = value(key);
        if (v == null) return false;
        v = v.trim().toLowerCase();
        // The real SDK also reads "t" as true; here it gives false.
        return v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("y") || v.equals("on");
    }

    public long getLong(String key) {
        String v = value(key);
        if (v == null) return 0L;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
