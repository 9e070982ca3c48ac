/*
 * Sends analytics about how the app was launched and in what setup. trackExternalLink reads the
 * referrer of the launching intent and logs either a web source or a Google app source.
 * trackLaunchStats logs a set of events about geolocation, weather providers for the home
 * location, the home landscape, sound and alarms. It also sets the "landscape" analytics
 * parameter.
 */
package app.debug;

import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;

import com.google.android.gms.appindexing.AndroidAppUri;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.diagnostics.CrashReporter;

import app.diagnostics.Analytics2;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.NativeLandscapeIds;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;
import yo.lib.mp.model.options.SoundOptions;

import alarm.AlarmClockRegistry;

import app.host.YoHost;

import text.StringUtils;

public class ReferrerAnalyticsTracker {
    private final MainFragment host;

    public ReferrerAnalyticsTracker(MainFragment mainFragment) {
        this.host = mainFragment;
    }

    private Uri getReferrer(Intent intent) {
        // The Uri extra is preferred, and the string name extra is parsed only when it is absent;
        // null is returned when neither is present.
        Uri uri = (Uri) intent.getParcelableExtra("android.intent.extra.REFERRER");
        if (uri != null) {
            return uri;
        }
        String str = intent.getStringExtra("android.intent.extra.REFERRER_NAME");
        if (str != null) {
            try {
                return Uri.parse(str);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    public void release() {
    }

    public void trackExternalLink(Intent intent) {
        Uri referrer = getReferrer(intent);
        if (referrer == null) {
            return;
        }
        String scheme = referrer.getScheme();
        if (scheme == null) {
            return;
        }
        // http and https referrers are logged as source "web", android-app referrers are examined
        // by package, and any other scheme logs nothing.
        if (!scheme.equals("http") && !scheme.equals("https")) {
            if (scheme.equals("android-app")) {
                try {
                    // If the referrer cannot be read as an app URI, its text is attached to the
                    // crash report before the exception is recorded.
                    AndroidAppUri newAndroidAppUri = AndroidAppUri.newAndroidAppUri(referrer);
                    String packageName = newAndroidAppUri.getPackageName();
                    // Only the Google search app's package produces an event here, with source
                    // "Google app".
                    if ("com.google.android.googlequicksearchbox".equals(packageName)) {
                        HashMap hashMap = new HashMap();
                        hashMap.put("source", "Google app");
                        Analytics2.logEvent("external_link_visit", hashMap);
                    } else {
                        "com.google.appcrawler".equals(packageName);
                    }
                } catch (IllegalArgumentException | IllegalStateException e) {
                    CrashReporter.setStringKey("url", referrer.toString());
                    CrashReporter.recordException(e);
                }
            }
        } else {
            HashMap hashMap2 = new HashMap();
            hashMap2.put("source", "web");
            Analytics2.logEvent("external_link_visit", hashMap2);
        }
    }

    public void trackLaunchStats() {
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        boolean isGeoLocationEnabled = locationManager.isGeoLocationEnabled();
        HashMap hashMap = new HashMap();
        hashMap.put("value", Boolean.toString(isGeoLocationEnabled));
        Analytics2.logEvent("geo_location", hashMap);
        String resolveHomeId = locationManager.resolveHomeId();
        LocationInfo locationInfo = LocationInfoCollection.get(resolveHomeId);
        // Provider, station and landscape-selection events are sent only when the resolved home id
        // has a LocationInfo entry.
        if (locationInfo != null) {
            // The second argument selects which provider is looked up: "current" here and
            // "forecast" for the next lookup.
            String findSelectedProviderId = locationManager.findSelectedProviderId(resolveHomeId, "current");
            HashMap hashMap2 = new HashMap();
            hashMap2.put("providerId", findSelectedProviderId);
            Analytics2.logEvent("current_provider", hashMap2);
            String findSelectedProviderId2 = locationManager.findSelectedProviderId(resolveHomeId, "forecast");
            HashMap hashMap3 = new HashMap();
            hashMap3.put("providerId", findSelectedProviderId2);
            Analytics2.logEvent("forecast_provider", hashMap3);
            if (locationInfo.getStationInfo() != null) {
                Analytics2.logEvent("weather_station_selected", null);
            }
            HashMap hashMap4 = new HashMap();
            hashMap4.put("value", Boolean.toString(GeneralOptions.getWasAnyLandscapeSelected()));
            Analytics2.logEvent("was_landscape_selected", hashMap4);
        }
        String findLandscapeIdForLocationId = YoModel.INSTANCE.getLandscapeManager().findLandscapeIdForLocationId("#home");
        boolean contains = findLandscapeIdForLocationId.contains("landscape." + YoModel.getRootDomain());
        boolean alarmEnabled = true;
        // A landscape counts as a picture when its id is not in NativeLandscapeIds.IDS, is not
        // "#random" and is not empty. Example: a native id is reported as itself; any other id is
        // reported as "picture", or under the second picture label when the id contains
        // "landscape." followed by the root domain.
        boolean isPictureLandscape = Arrays.asList(NativeLandscapeIds.IDS).indexOf(findLandscapeIdForLocationId) == -1 && !"#random".equals(findLandscapeIdForLocationId) && !StringUtils.isEqual(findLandscapeIdForLocationId, "");
        // Non-native landscapes are reported under a generic label
        String landscapeLabel = findLandscapeIdForLocationId;
        if (isPictureLandscape && contains) {
            landscapeLabel = "picture_repkasoft";
        } else if (isPictureLandscape) {
            landscapeLabel = "picture";
        }
        // Landscape events for long-term users are sent only after more than 30 activity sessions,
        // that is from the 31st onward.
        if (GeneralSettings.getActivitySessionCount() > 30) {
            HashMap hashMap5 = new HashMap();
            hashMap5.put("id", landscapeLabel);
            Analytics2.logEvent("landscapes_30_launches", hashMap5);
            if (isPictureLandscape && contains) {
                HashMap hashMap6 = new HashMap();
                hashMap6.put("locationId", resolveHomeId);
                hashMap6.put("landscapeId", findLandscapeIdForLocationId);
                Analytics2.logEvent("repkasoft_landscapes_30_launches", hashMap6);
            }
        }
        Analytics2.setParam("landscape", landscapeLabel);
        // Any volume above zero counts as sound on.
        boolean soundOn = ((double) SoundOptions.INSTANCE.getVolume()) > 0.0d;
        HashMap hashMap7 = new HashMap();
        hashMap7.put("on", Boolean.toString(soundOn));
        Analytics2.logEvent("sound_on", hashMap7);
        Map<String, AlarmClockRegistry.AlarmClock> alarms = AlarmClockRegistry.instance.getAll();
        Iterator<String> it = alarms.keySet().iterator();
        // The loop stops at the first enabled alarm and leaves alarmEnabled true; if it runs out
        // of alarms, including when the registry is empty, it sets alarmEnabled to false.
        while (true) {
            if (!it.hasNext()) {
                alarmEnabled = false;
                break;
            } else if (alarms.get(it.next()).isEnabled()) {
                break;
            }
        }
        HashMap hashMap8 = new HashMap();
        hashMap8.put("enabled", Boolean.toString(alarmEnabled));
        Analytics2.logEvent("alarm_clock_enabled", hashMap8);
    }
}
