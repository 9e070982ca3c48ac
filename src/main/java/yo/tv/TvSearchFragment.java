/*
 * Runs a Leanback location search: typed or spoken queries go to the location server, matches are
 * listed as rows, and picking one returns its id and name to the calling activity. Query callbacks
 * call startSearch, which starts a JsonLoadTask whose finish signal runs onJsonLoaded to rebuild
 * resultsAdapter. A click on a result goes through loadLocationFor. It finishes at once when
 * LocationInfo is cached, or else pushes a LocationInfoLoadFragment whose signal leads to
 * finishWithLocationInfo. onCreate must run before any query, because it creates resultsAdapter
 * and reads the server URL and language from the activity's intent.
 */
package yo.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SpeechRecognitionCallback;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;

import app.common.DebugFlags;
import json.JsonObjectUtil;
import app.locale.Localizer;
import app.log.Logger;
import app.tv.search.LocationInfoLoadFragment;
import app.tv.search.LocationSearchAdapter;
import text.StringUtils;
import app.util.IntFormat;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.json.JsonLoadTask;
import rs.lib.mp.json.JsonUtil;
import rs.lib.mp.task.TextureTaskFactory;

import yo.app.R;
import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.server.LocationServer;
import yo.tv.patch.SearchFragment;

public class TvSearchFragment extends SearchFragment implements SearchFragment.SearchResultProvider {
    private final static boolean DEBUG = DebugFlags.isDebug;
    private static final String TAG = "SearchFragment";
    /**
     * Request code that onActivityResult matches to recognise the recognizer's reply.
     */
    private static final int REQUEST_SPEECH = 16;

    private final Handler handler = new Handler();
    private ArrayObjectAdapter resultsAdapter;
    private int mode = 1;
    private boolean speechEnabled = false;
    /**
     * Saved from a failed load so a click on the error row can call retry on it.
     */
    private TextureTaskFactory.Status taskStatus;
    private RsError loadError;
    private String serverUrl;
    private String language;
    private String query;
    private JsonLoadTask jsonLoadTask;
    private EventListener onJsonLoaded = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // The event object itself is cast to the task type and used for consume and getStatus.
            TextureTaskFactory task = (TextureTaskFactory)event;
            JsonLoadTask loadTask = jsonLoadTask;
            RsError error = loadTask.getError();
            // Clears the "Loading..." row and any earlier results before this outcome is shown.
            resultsAdapter.clear();
            if (error != null) {
                Logger.error("onLoadFinish(), error...\n" + error.getMessage());
                task.consume();
                // kind "error" makes ItemClickHandler retry instead of opening a location.
                Row row = new Row(new SearchItem("error", Localizer.get("Network error") + ". " + Localizer.get("Click to try again."), null));

                resultsAdapter.add(row);
                taskStatus = task.getStatus();
                // On this path the listener stays subscribed and jsonLoadTask is kept, so the
                // handler remains attached to the same task.
                loadError = error;
                return;
            }
            // Only a successful load unsubscribes and drops the task reference.
            loadTask.onFinishSignal.remove(this);
            jsonLoadTask = null;
            // A cancelled task leaves the list empty, because clear already ran above.
            if (loadTask.isCancelled()) return;
            boolean queryHasNumbers = IntFormat.hasNumbers(query);

            JsonArray ar = loadTask.getJsonArray();
            int n = ar.size();
            // Uses the same rule that decides whether a query is searched: "ab" shows no message,
            // but "abc" or "a1" with zero results shows "Nothing was found".
            if (ar.size() == 0 && (queryHasNumbers || query.length() > 2)) {
                Row row = new Row(new SearchItem("info", Localizer.format("Nothing was found for \"{0}\"", query), null));
                resultsAdapter.add(row);
            }

            int i;
            for (i = 0; i < n; i++) {

                JsonElement jsonElement = ar.get(i);
                // Elements that are not JSON objects are skipped without a row.
                if (!(jsonElement instanceof JsonObject)) continue;
                JsonObject jo = (JsonObject)jsonElement;
                String id = JsonUtil.getString(jo, "geoname_id");
                String name = JsonUtil.getString(jo, "value");

                String json = JsonUtil.stringify(jo);

                // The id doubles as kind, "value" is the label, and the whole object is serialised
                // so the click handler can re-parse it and read "name".
                Row row = new Row(new SearchItem(id, name, json));


                resultsAdapter.add(row);
            }
        }
    };
    private LocationInfoLoadFragment locationFragment;
    private String pendingLocationName;
    private String pendingLocationId;
    private EventListener onLocationLoaded = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            // Unsubscribing and clearing locationFragment lets loadLocationFor start another load;
            // if info is null the screen simply stays open.
            locationFragment.signals.unsubscribe(this);
            String locationId = locationFragment.locationId;
            LocationInfo info = locationFragment.locationInfo;
            locationFragment = null;
            if (info != null) {
                finishWithLocationInfo(locationId, info);
            }
        }
    };

    private boolean hasPermission(final String permission) {
        Context context = getActivity();
        // Checks the permission for this app's own package, which needs the fragment to be
        // attached to an activity.
        return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(permission, context.getPackageName());
    }

    /**
     * The name comes from pendingLocationName, so callers must set it before calling here.
     */
    private void finishWithLocationInfo(String id, LocationInfo locationInfo) {
        if (locationInfo == null) {
            Logger.warn("info is null, skipped");
            return;
        }
        String locationId = LocationId.normalizeId(id);
        Intent intent = new Intent();
        // The id is normalised before it is put into the result intent.
        intent.putExtra("extraLocationId", locationId);
        intent.putExtra("extraName", pendingLocationName);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void loadLocationFor(String id, String name) {
        LocationInfo info = LocationInfoCollection.getOrNull(id);
        // A cached location skips the loader fragment and finishes at once.
        if (info != null) {
            pendingLocationName = name;
            finishWithLocationInfo(id, info);
            return;
        }
        pendingLocationId = id;
        pendingLocationName = name;
        // Only one loader may run: a second selection while one is loading throws.
        if (locationFragment != null) {
            throw new RuntimeException("Another instance of LocationInfoLoadFragment is still running");
        }
        LocationInfoLoadFragment fragment = new LocationInfoLoadFragment();
        locationFragment = fragment;
        locationFragment.locationId = id;
        fragment.locationName = name;
        locationFragment.signals.subscribe(onLocationLoaded);

        // Added to the back stack so Back returns from the loader to the search screen.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.search_fragment, locationFragment).addToBackStack(null).commit();
    }

    private void startSearch(String query) {
        this.query = query;
        // Cancels the previous request so only the latest query's task is tracked in jsonLoadTask.
        JsonLoadTask r = this.jsonLoadTask;
        if (r != null) {
            r.cancel();
        }

        String url = LocationServer.composeLocationSearchUrl(serverUrl, query, language, 100, "tv");
        Row row = new Row(new SearchItem("info", Localizer.get("Loading") + "...", null));

        // Appended to a list the caller has just cleared, so it is the only row until results
        // arrive.
        resultsAdapter.add(row);
        jsonLoadTask = new JsonLoadTask(url);
        jsonLoadTask.onFinishSignal.add(onJsonLoaded);
        jsonLoadTask.start();

    }

    @Override
    public boolean onQueryTextChange(String query) {
        resultsAdapter.clear();
        // The list is cleared even when text is ignored; e.g. "ab" returns false with empty
        // results, while "a1" or "abc" starts a search.
        boolean ignoreText = !IntFormat.hasNumbers(query) && query.length() < 3;
        if (ignoreText) return false;
        if (!TextUtils.isEmpty(query)) {
            startSearch(query);
        }
        return true;
    }

    /*
        Process new request.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Applies the same rule as onQueryTextChange, for submitted text.
        resultsAdapter.clear();
        boolean ignoreText = !IntFormat.hasNumbers(query) && query.length() < 3;
        if (ignoreText) return false;
        if (!TextUtils.isEmpty(query)) {
            startSearch(query);
        }
        return true;
    }

    public void focusSearchBar() {
        // Needs the view to exist, so call this only after onCreateView.
        getView().findViewById(R.id.lb_search_bar).requestFocus();
    }

    public boolean hasVoiceResults() {
        // True only while rows are listed and speechEnabled is set.
        return (resultsAdapter.size() > 0) && speechEnabled;
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
            return resultsAdapter;
    }

    /********************************************************************************
     Lifecycle
     **********************************************************************************/

    /*
        Callback from ActivityResult
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SPEECH:
                // On success the recognizer's result intent is handed to setSearchQuery.
                if (resultCode == Activity.RESULT_OK) {
                    setSearchQuery(data, true);
                } else {
                    if (!hasVoiceResults()) {
                        if (DEBUG) Log.v(TAG, "Voice search canceled");
                        // After a cancelled voice search with nothing listed, focus goes back to
                        // the speech orb.
                        getView().findViewById(R.id.lb_search_bar_speech_orb).requestFocus();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title doubles as the prompt for the three-character minimum that the query handlers
        // enforce.
        String prompt = Localizer.get("Location Search") + ": " + Localizer.get("Enter at least 3 characters");
        setTitle(prompt);

        serverUrl = getActivity().getIntent().getStringExtra("extraLocationServerUrl");
        // The server URL is required; language may be null and is passed on unchanged.
        if ( serverUrl == null) throw new RuntimeException("myServerUrl is null");

        language = getActivity().getIntent().getStringExtra("extraLanguage");

        // Rows are rendered by LocationSearchAdapter, and every query callback relies on this
        // adapter.
        resultsAdapter = new ArrayObjectAdapter(new LocationSearchAdapter());
        
        setSearchResultProvider(this);

        setOnItemViewClickedListener(new ItemClickHandler());

        if (DEBUG)
            Log.d(TAG, "User is initiating a search. Do we have RECORD_AUDIO permission? " +
                    hasPermission(android.Manifest.permission.RECORD_AUDIO));
        // If we do not have RECORD_AUDIO, we ask the search fragment to handle speech for us.
        if (!hasPermission(android.Manifest.permission.RECORD_AUDIO)) {
            if (DEBUG) Log.d(TAG, "Does not have RECORD_AUDIO, using SpeechRecognitionCallback");
            setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
                @Override
                public void recognizeSpeech() {
                    try {
                        // Launches the recognizer so its answer returns through onActivityResult
                        // with REQUEST_SPEECH; a missing recognizer is only logged.
                        startActivityForResult(getRecognizerIntent(), REQUEST_SPEECH);
                    } catch (ActivityNotFoundException ex) {
                        Log.e(TAG, "Cannot find activity for speech recognizer", ex);
                    }
                }
            });
        } else if (DEBUG) {
            Log.d(TAG, "We DO have RECORD_AUDIO");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before super.onCreateView so the value is in place while the base class builds the
        // view.
        autoStartRecognition = false;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        View searchBar = view.findViewById(R.id.lb_search_bar);

        View searchEditor = searchBar.findViewById(R.id.lb_search_text_editor);
        // Gives the text editor the initial focus.
        searchEditor.requestFocus();
        return view;
    }

    @Override
    public void onPause() {
        // Drops pending handler work and cancels any in-flight search so no results are applied
        // while paused.
        handler.removeCallbacksAndMessages(null);
        JsonLoadTask r = jsonLoadTask;
        if (r != null) {
            r.cancel();
        }
        super.onPause();
    }

    /**
     * Error rows retry the saved load and clear the list, info rows ignore clicks, and result rows
     * re-parse their JSON and load the chosen location.
     */
    private final class ItemClickHandler implements OnItemViewClickedListener {
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            SearchItem searchItem = (SearchItem)item;
            if (StringUtils.areEqual(searchItem.kind, "error")) {
                taskStatus.retry(true, true);
                resultsAdapter.clear();
                return;
            }
            if (StringUtils.areEqual(searchItem.kind, "info")) {
                return;
            }
            JSONObject jo = null;
            // If parsing fails the exception is logged and jo stays null.
            try {
                jo = new JSONObject(searchItem.json);
            }
            catch (JSONException e) {
                Logger.exception(e);
            }
            String id = JsonObjectUtil.getString(jo, "geoname_id");
            id = LocationId.normalizeId(id);
            String name = JsonObjectUtil.getString(jo, "name");
            loadLocationFor(id, name);
        }
    }

    /**
     * kind is "error", "info" or a geoname id; json is set only for result rows, and toString
     * supplies the displayed label.
     */
    private static class SearchItem extends HeaderItem {
        public String label;
        public String kind;
        public String json;

        public SearchItem(String kind, String label, String json) {
            super(label);
            this.label = label;
            this.kind = kind;
            this.json = json;
        }

        public String toString() {
            return label;
        }
    }

}
