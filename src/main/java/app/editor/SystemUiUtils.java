/*
 * Switches a view tree between normal display and sticky immersive full-screen through system UI
 * visibility flags.
 */
package app.editor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class SystemUiUtils {
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setImmersiveApi19(ViewGroup root, boolean enabled, boolean cutout)
	{
		// With enabled false the flags stay 0, which clears the hiding flags and brings the system
		// bars back.
		int flags = 0;
		if (enabled) {
			flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
			if (cutout) {
				// The cutout flag also hides the navigation bar; without it only the status bar is
				// hidden.
				flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
		}

		root.setSystemUiVisibility(flags);
	}

	public static void setImmersive(Activity activity, final ViewGroup root, boolean enabled, boolean cutout)
	{
		setImmersiveApi19(root, enabled, cutout);
	}

}
