/*
 * Serves location search suggestions to Android's search framework. Each query turns the last URI
 * segment into a location server search, fetches a JSON array over OkHttp with short timeouts, and
 * maps each entry to a row of the suggestion columns. The server URL and language are resolved on
 * the first query and kept in fields. A failure or an empty result becomes a single message row,
 * except for TV authorities, where an empty cursor is returned instead. The insert, update, delete
 * and type methods do nothing.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.util.IntFormat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.RsError;

import network.InternetAccessLock;
import network.SearchItemCallback;

import app.common.DebugFlags;

import app.common.AppContext;
import app.log.Logger;

import rs.lib.mp.json.JsonUtil;

import app.locale.Localizer;

import yo.app.R;
import yo.lib.mp.model.server.LocationServer;
import yo.lib.mp.model.server.YoServer;

public class LocationSuggestionProvider extends ContentProvider {

	/**
	 * Resolved together on the first query; if the URL is still null after that, the query returns
	 * null.
	 */
	private String myServerUrl;
	private String myLanguage;

	/**
	 * Copies in 4096-byte chunks until read returns -1; neither stream is closed here, because
	 * closing happens in the caller's finally block.
	 */
	private void copy(InputStream source, OutputStream destination) throws IOException {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = source.read(buffer)) != -1) {
            destination.write(buffer, 0, n);
        }
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		Logger.info("LocationSuggestionProvider.query()");
		if (myServerUrl == null) {
			myServerUrl = YoServer.getLocationServerUrl();
			myLanguage = Localizer.getLanguage(Localizer.getLocale());
		}
		// The column order must match the Object arrays passed to addRow below: id, two text
		// lines, intent data, icon, card image and content type.
		String[] columns = new String[] { 
			"_id",
            "suggest_text_1",
            "suggest_text_2",
            "suggest_intent_data",
            "suggest_icon_1",
            SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
            SearchManager.SUGGEST_COLUMN_CONTENT_TYPE
            };
		
		MatrixCursor cursor = new MatrixCursor(columns);
		BufferedInputStream in = null;
        ByteArrayOutputStream out = null;
        JSONArray json = null;
        boolean connected = false;
        Exception err = null;

		// The placeholder segment search_suggest_query is mapped to an empty query, which the
		// length check below then answers with an empty cursor.
		String query = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
		if ("search_suggest_query".equals(query)) {
			query = "";
		}
		
		// TV mode is detected from the provider authority containing .tv, and it changes how
		// errors and empty results are reported.
		boolean isTV = uri.getAuthority().indexOf(".tv") != -1; 
		try {
			// only checks that the query can be encoded, the result is not used
			URLEncoder.encode(query, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Logger.error(e);
			return null;
		}
		if (myServerUrl == null) {
			Logger.warning("serverUrl is null");
			return null;
		}
		boolean digits = IntFormat.INSTANCE.isInteger(query);

		// Numeric queries are sent at any length, while other queries need at least three
		// characters; e.g. "ab" returns an empty cursor without a request, while "12" is searched.
		if (!digits && query.length() <= 2) {
			return cursor;
		}

        // Asks for up to 20 results in full_search mode in the cached language.
        String urlString = LocationServer.composeLocationSearchUrl(myServerUrl, query, myLanguage, 20, "full_search");
        try {
            // Both checks only set err, and a non-null err skips the request and leads to the
            // error row below.
            if (InternetAccessLock.isLocked()) {
                RsError lockError = new RsError("internetAccessLocked", "No connection");
                lockError.setDetails("InternetAccessLock");
                err = lockError;
            } else {
                connected = AppContext.getInstance().isNetworkAvailable();
                if (!connected) err = new RsError("noConnection", "No connection");
            }
            if(err == null) {
                Logger.info("LocationSuggestionProvider.query(): urlString=" + urlString);

                OkHttpClient.Builder builder = SearchItemCallback.createClientBuilder(true);

                // Short timeouts limit how long query blocks, because execute runs the call
                // synchronously on the caller's thread.
                builder.connectTimeout(2, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(5, TimeUnit.SECONDS);

                OkHttpClient client = builder.build();

                Request.Builder request = new Request.Builder();
                request.url(urlString);

                Response response = client.newCall(request.build()).execute();

                if (response == null) {
                    Logger.info("LocationSuggestionProvider.query(): response null!");
                    err = new Exception("response null!");
                } else {
                    Logger.info(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b",
                            response.code(), response.isSuccessful()));

                    if (!response.isSuccessful()) {
                        err = new RsError("httpError", "Http error " + response.code());
                    } else {
                        in = new BufferedInputStream(response.body().byteStream());
                        out = new ByteArrayOutputStream();
                        copy(in, out);

                        byte[] responseBytes = out.toByteArray();
                        Logger.info(String.format("LocationSuggestionProvider.query(): response bytes read %d",
                                responseBytes.length));

                        // A body that is not a JSON array is recorded in err rather than thrown,
                        // so it is reported in the same way as a network failure.
                        try {
                            String text = new String(responseBytes, "UTF-8");
                            json = new JSONArray(text);
                        } catch (Exception e) {
                            err = e;
                        }
                    }
                }
            }
		} catch (IOException e) {
			err = e;
		}
		finally {
			// Streams are closed whether the copy succeeded or failed; close errors are only
			// printed.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (err != null) {
			if (isTV) {
				return cursor;
			}
			// connected becomes true only when the network check passed, so an HTTP, IO or parse
			// failure shows "Network error", while a lock or missing network shows "Network not
			// available".
			String title = connected ? Localizer.get("Network error") :
				Localizer.get("Network not available");
			// Message rows carry id "0" and intent data "error" in place of a geoname id and
			// location JSON.
			Object[] row = new Object[] { "0", title, "", "error", R.drawable.ic_action_about, R.drawable.ic_yowindow_card, "application/mime" };
			cursor.addRow(row);
			return cursor;
		}
		// json is non-null here, because err stays null only when parsing succeeded.
		if (json.length() == 0) {
			if (isTV) return cursor;
			String message = Localizer.format("Nothing was found for \"{0}\"", query);
			Object[] row = new Object[] { "0", message, "", "error", R.drawable.ic_action_about, R.drawable.ic_yowindow_card, "application/mime" };
			cursor.addRow(row);
			return cursor;
		}
		for (int i = 0; i < json.length(); i++) {
			try {
				JSONObject location = (JSONObject)json.get(i);
				String geoname_id = location.getString("geoname_id");
				String name = location.getString("name");
				// Debug builds append the quoted geoname id to the visible name.
				if (DebugFlags.isDebug) {
					name += " \"" + geoname_id + "\"";
				}
				String name_2 = location.getString("value");
				// The second line keeps what follows the first ", " in value; e.g. "Paris,
				// Ile-de-France, France" gives "Ile-de-France, France", and a value with no comma
				// gives an empty line.
				int j = name_2.indexOf(", ");
				if (j != -1) {
					name_2 = name_2.substring(j + 2);
				}
				else {
					name_2 = "";
				}
				// The whole location object is stored as intent data, so the chosen suggestion
				// carries its full JSON.
				Object[] row = new Object[] { geoname_id, name, name_2, JsonUtil.stringify(location), R.drawable.ic_empty,  R.drawable.ic_yowindow_card, "application/mime" };
				cursor.addRow(row);
			} catch (JSONException e) {
				Logger.error(e);
				return cursor;
			}
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
