package app.debug;

import android.content.Context;
import android.content.Intent;

import yo.activity.MainActivity;

public class IntentFactory {
    /**
     * Builds the MainActivity intent and adds locationId, date and time as string extras, in that
     * order.
     */
    public static Intent createLocationIntent(Context context, String str, String str2, String str3) {
        Intent createMainIntent = createMainIntent(context);
        createMainIntent.putExtra("locationId", str);
        createMainIntent.putExtra("date", str2);
        createMainIntent.putExtra("time", str3);
        return createMainIntent;
    }

    /**
     * Explicit intent aimed at MainActivity.
     */
    public static Intent createMainIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }
}
