/*
 * initialize takes a Context but has an empty body, so calling it does nothing.
 */
package app.widget.util;

import android.content.Context;

public class WidgetHelper {
    public static void initialize(Context context) {
    }
}
