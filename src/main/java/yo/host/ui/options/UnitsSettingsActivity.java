/*
 * Shows one units settings screen, built from the units_settings XML resource and backed by a
 * UnitSettingsScreen view model, in the activity's root content view.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.activity.BaseHostActivity;
import app.host.YoHost;
import debugmenu.SettingsMenu;
import debugmenu.UnitSettingsScreen;
import settings.SettingsFragment;
import yo.app.R;

public final class UnitsSettingsActivity extends BaseHostActivity<Fragment> {
    public UnitsSettingsActivity() {
        // The launch listener comes from the YoHost singleton, and android.R.id.content is the id
        // of the window's root content view.
        super(YoHost.Companion.getInstance().getLaunchListener(), android.R.id.content);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {

    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        // The saved state is not read, so each call yields a new fragment.
        return new UnitsSettingsFragment();
    }

    public static final class UnitsSettingsFragment extends SettingsFragment {

        public UnitsSettingsFragment() {
            super(R.xml.units_settings);
        }

        @Override
        public SettingsMenu createModel() {
            // The model is scoped to this fragment by ViewModelProvider(this), so the same
            // UnitSettingsScreen comes back across a configuration change instead of being
            // rebuilt.
            return new ViewModelProvider(this).get(UnitSettingsScreen.class);
        }
    }
}
