/*
 * Keeps Firebase App Indexing in step with the selected location by publishing a document for that
 * location's weather page and opening a Firebase view action for it. startIndexing subscribes to
 * the location manager's change signal and indexes at once. Each change re-runs updateIndex, which
 * ends the previous view action before it starts a new one. stopIndexing, also reached through
 * dispose, unsubscribes and ends any open action. currentAction and lastLocationId are the state
 * these calls share.
 */
package app.debug;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.appindexing.builders.Indexables;

import app.display.DisplayUtils2;

import text.StringUtils;

import app.locale.Localizer;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import app.host.YoHost;

import app.common.AppContext;
import app.log.Logger;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

class AppIndexController {
    private Action currentAction;
    private final MainFragment host;
    private EventListener<Event> locationListener = (Event e) -> onLocationChanged(e);
    /**
     * The resolved id that was last indexed; updateIndex compares against it, so repeated change
     * events for the same location do nothing.
     */
    private String lastLocationId;

    public AppIndexController(MainFragment host) {
        this.host = host;
    }

    private void endAction() {
        if (currentAction == null) {
            Logger.severe("myAppIndexAction is null");
            return;
        }
        FirebaseUserActions.getInstance(host.getContext()).end(currentAction);
        currentAction = null;
    }

    private static void onIndexSuccess(Void aVoid) {
    }

    private static void logIndexError(Exception e) {
        if (!DisplayUtils2.isSilent()) {
            Logger.warning("App Indexing API: Failed to add note to index. " + e.getMessage());
        }
    }

    private void updateIndex() {
        // Runs the thread controller's check before the location model and Firebase are touched.
        AppContext.getInstance().getThreadController().checkThread();
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        String locationId = locationManager.getSelectedId();
        // The selected id goes through resolveId, and the result, not the raw id, is what gets
        // compared, looked up and put in the URL.
        String cityId = locationManager.resolveId(locationId);
        if (StringUtils.areEqual(lastLocationId, cityId)) {
            return;
        }
        // Ends the previous view action so that only one is open at a time.
        if (currentAction != null) {
            FirebaseUserActions.getInstance(host.getContext()).end(currentAction);
            currentAction = null;
        }
        lastLocationId = cityId;

        String title = Localizer.get("Weather");
        String url = "http://" + YoModel.getRootDomain() + "/weather.php";

        // The #home selection keeps the plain title and the bare weather URL. Any other resolved
        // id gets the location's title and a query, for example Weather plus the title, at
        // /weather.php?location_id= followed by the id.
        if (cityId != null && !"#home".equals(locationId)) {
            LocationInfo info = LocationInfoCollection.get(cityId);
            // Without location info nothing is indexed and no new action is started.
            if (info == null) {
                Logger.warning("info missing for locationId=" + cityId + ", skipped");
                return;
            }
            title += " " + info.formatTitle();
            url += "?location_id=" + cityId;
        }
        host.getActivity().getPackageName();

        // Build the Indexable
        Indexable indexable = Indexables.digitalDocumentBuilder()
                .setName(title)
                .setUrl(url)
                .build();

        // Indexing is asynchronous: success is ignored, and a failure only logs a warning unless
        // the display is silent.
        Task<Void> task = FirebaseAppIndex.getInstance(host.getContext()).update(indexable);
        task.addOnSuccessListener((OnSuccessListener<Void>) AppIndexController::onIndexSuccess);
        task.addOnFailureListener(e -> logIndexError(e));

        // update user activity
        currentAction = Actions.newView(title, url);
        // The action stays open until the next location change or stopIndexing ends it.
        FirebaseUserActions.getInstance(host.getContext()).start(currentAction);
    }

    public void startIndexing() {
        YoHost.getInstance().getModel().getLocationManager().onChange.addListener(locationListener);
        updateIndex();
    }

    public void stopIndexing() {
        YoHost.getInstance().getModel().getLocationManager().onChange.removeListener(locationListener);
        if (currentAction != null) {
            endAction();
        }
    }

    private void onLocationChanged(Event e) {
        updateIndex();
    }

    public void dispose() {
        stopIndexing();
    }

    public void init() {

    }
}
