/*
 * Builds intents that start MainActivity, optionally carrying a location id, a date and a time as
 * string extras under the keys "locationId", "date" and "time".
 */
package app.debug;

import android.content.Context;
import android.content.Intent;

import yo.activity.MainActivity;

public class IntentFactory {
    public static Intent createLocationIntent(Context context, String locationId, String date, String time) {
        Intent createMainIntent = createMainIntent(context);
        createMainIntent.putExtra("locationId", locationId);
        createMainIntent.putExtra("date", date);
        createMainIntent.putExtra("time", time);
        return createMainIntent;
    }

    public static Intent createMainIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }
}
