/*
 * Moves the "current" and "forecast" weather provider ids from the geo location info into
 * WeatherManager. Each id is cleared on the info after it is copied, so a second run finds nothing
 * to move. The task completes synchronously by calling done() inside doStart.
 */
package app.migration;

import rs.lib.mp.task.Task;

import app.host.YoHost;

import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.lib.mp.model.weather.WeatherManager;

public class ProviderIdMigrationTask extends Task {
    @Override
    protected void doStart() {
        GeoLocationInfo info = YoHost.getInstance().getModel().getLocationManager().getGeoLocationInfo();

        String id = info.getProviderId("current");
        // A null id means there is nothing to move, and the WeatherManager setting is left as it
        // was.
        if (id != null) {
            WeatherManager.INSTANCE.setProviderId("current", id);
            info.setProviderId("current", null);
        }

        id = info.getProviderId("forecast");
        if (id != null) {
            WeatherManager.INSTANCE.setProviderId("forecast", id);
            info.setProviderId("forecast", null);
        }

        done();
    }
}
