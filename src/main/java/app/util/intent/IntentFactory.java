/*
 * Returns a new, empty Intent on each call, with no action, component or extras.
 */
package app.util.intent;

import android.content.Context;
import android.content.Intent;

public class IntentFactory {
   public static Intent createIntent(Context context) {
      return new Intent();
   }
}
