/*
 * Rewrites stored landscape paths that contain "/YoWindow/" so they use "/YoWindowWeather/"
 * instead. It covers every saved location and then the geo location. Each changed entry is applied
 * individually, and then the collection and the manager are applied. When the task finishes,
 * doFinish sets MIGRATION_KEY, which MigrationTasks checks before queuing this task again.
 */
package app.migration;

import java.util.Map;

import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;

import app.host.YoHost;

import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.lib.mp.model.options.GeneralSettings;

import app.log.Logger;
import java.util.Objects;

public class UnlimitedLandscapeRenameTask extends Task {

    /**
     * Read by MigrationTasks as the "already done" flag; it defaults to false when unset.
     */
    public static final String MIGRATION_KEY = "unlimited_landscape_references_migrated";

    @Override
    protected void doStart() {
        Logger.log("UnlimitedLandscapeReferencesRenameTask.doStart()");

        for (Map.Entry<String, LocationInfo> entry : LocationInfoCollection.getMap().entrySet()) {
            LocationInfo info = entry.getValue();
            String landscapeId = info.getLandscapeId();
            if (landscapeId == null) {
                continue;
            }

            // Only local landscape ids are rewritten; any other kind keeps its stored id.
            if (!LandscapeInfo.isLocal(landscapeId)) {
                continue;
            }

            String landscapePath = renameLandscapePath(landscapeId);
            // An id without the old folder name comes back unchanged, so it is neither logged nor
            // saved.
            if (Objects.equals(landscapeId, landscapePath)) {
                continue;
            }

            Logger.log("Migration, location, id=" + info.getId() + ", " + landscapeId + " replaced with " + landscapePath);
            info.setLandscapeId(landscapePath);
            info.apply();
        }

        LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
        GeoLocationInfo geoLocationInfo = manager.getGeoLocationInfo();
        if (geoLocationInfo != null) {
            String landscape = geoLocationInfo.getLandscape();
            if (landscape != null) {
                String landscapePath = renameLandscapePath(landscape);
                if (!Objects.equals(landscape, landscapePath)) {
                    Logger.log("Migration, geoLocationInfo, " + landscape + " replaced with " + landscapePath);
                    geoLocationInfo.setLandscape(landscapePath);
                    geoLocationInfo.apply();
                }
            }
        }

        // Called after the loop, so all the per-location changes are applied before the collection
        // and the manager persist their state.
        LocationInfoCollection.apply();
        manager.apply();

        done();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // The flag is written on finish rather than at the end of doStart.
        GeneralSettings.setBoolean(MIGRATION_KEY, true);
    }

    /**
     * String.replace changes every occurrence, so "/a/YoWindow/x" becomes "/a/YoWindowWeather/x".
     * A path that has already been renamed does not match again, because "/YoWindowWeather/" has a
     * "W" after "YoWindow" where the prefix needs "/".
     */
    private String renameLandscapePath(String path) {
        String prefix = "/YoWindow/";
        String replacement = "/YoWindowWeather/";
        return path.replace(prefix, replacement);
    }
}
