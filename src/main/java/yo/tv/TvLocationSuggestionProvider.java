/*
 * Wraps the location suggestion provider's query with a check of the shared device-profile TV
 * flag, and logs that flag on each query.
 */
package yo.tv;

import android.database.Cursor;
import android.net.Uri;

import core.DeviceProfile;
import app.log.Logger;

import yo.host.ui.location.organizer.LocationSuggestionProvider;

public class TvLocationSuggestionProvider extends LocationSuggestionProvider {
    // Suggestions are only served on TV devices.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.debug("TvLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DeviceProfile.isTv);
        // When the flag is false, the caller gets a null cursor instead of the superclass result.
        if (!DeviceProfile.isTv) {
            return null;
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
