/*
 * Settings step that shows the translated "About" title, the app version from Devices as its
 * description, and the app icon. It adds no actions and reports no custom theme.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import yo.app.R;

import app.locale.Localizer;
import app.state.Devices;

@SuppressLint("NewApi")
public class AboutFragment extends BaseGuidedStepFragment {

	@Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(Localizer.translate("About"),
			"Version: " + Devices.INSTANCE.getVersionName(),
			null,
			ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_yowindow));
    }

    /**
     * Left empty, so the step lists no actions.
     */
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
    }

    public boolean hasCustomTheme() {
        return false;
    }
}
