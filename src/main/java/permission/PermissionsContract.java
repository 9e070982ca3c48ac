/*
 * Activity result contract that requests several permissions at once and maps each permission name
 * to whether it is granted. getSynchronousResult skips the request when every permission is
 * already granted. Otherwise createIntent builds the request intent, and parseResult reads the
 * names and grant codes back from the returned intent.
 */
package permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PermissionsContract extends ActivityResultContract<String[], Map<String, Boolean>> {
    @Override
    public SynchronousResult<Map<String, Boolean>> getSynchronousResult(Context context, String[] permissions) {
        // Null or empty input answers at once with an empty map, so no request is launched.
        if (permissions == null || permissions.length == 0) {
            return new SynchronousResult<>(Collections.emptyMap());
        } else {
            Map<String, Boolean> statuses = new ArrayMap<>();
            // Set to false by the first permission that is not granted. The loop still checks the
            // rest, but only an all-granted map is ever returned.
            boolean allGranted = true;

            for (String p : permissions) {
                boolean granted = ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED;
                statuses.put(p, granted);
                if (!granted) {
                    allGranted = false;
                }
            }

            // A null result tells the framework to launch the request intent. A map is returned
            // only when every entry is true, for example {CAMERA: true}.
            return allGranted ? new SynchronousResult<>(statuses) : null;
        }
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // -1 is Activity.RESULT_OK, so any other code, such as a cancel, yields an empty map.
        if (resultCode != -1) {
            return Collections.emptyMap();
        } else if (intent == null) {
            return Collections.emptyMap();
        } else {
            String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
            int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
            // Both arrays are needed; a missing names or codes extra gives an empty map instead of
            // a partial one.
            if (grantResults != null && permissions != null) {
                Map<String, Boolean> resultMap = new HashMap<>();
                int i = 0;

                // Each name is paired with the grant code at the same index, so a code equal to
                // PERMISSION_GRANTED becomes true and any other becomes false.
                for (int n = permissions.length; i < n; ++i) {
                    String permission = permissions[i];
                    boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    resultMap.put(permission, granted);
                }

                return resultMap;
            } else {
                return Collections.emptyMap();
            }
        }
    }

    /**
     * Builds the request with the same PERMISSIONS extra key that parseResult reads the names back
     * from.
     */
    static Intent createRequestIntent(String[] input) {
        return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
    }

    @Override
    public Intent createIntent(Context context, String[] input) {
        return createRequestIntent(input);
    }
}
