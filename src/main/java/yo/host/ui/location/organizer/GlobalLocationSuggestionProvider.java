/*
 * Suppresses location suggestions on TV devices by returning a null cursor, and otherwise
 * delegates to the inherited network search; each call logs the device flag.
 */
package yo.host.ui.location.organizer;

import android.database.Cursor;
import android.net.Uri;

import core.DeviceProfile;
import app.log.Logger;

public class GlobalLocationSuggestionProvider extends LocationSuggestionProvider {
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.info("GlobalLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DeviceProfile.isTv);
        return DeviceProfile.isTv ? null : super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
