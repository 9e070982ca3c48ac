/*
 * Reports whether the app's package name equals a fixed sample package name, ignoring letter case.
 */
package app.editor;

import android.content.Context;

public class AppVariantUtils {
    public static boolean isSampleApp(Context context) {
        String packageName = context.getPackageName();
        return packageName.equalsIgnoreCase("yo.skyeraser.sample");
    }
}
