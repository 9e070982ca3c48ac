/*
 * Shows one debug settings screen, built from the debug_settings XML resource and backed by a
 * DebugMenu view model, in the activity's root content view.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.activity.BaseHostActivity;
import app.host.YoHost;
import debugmenu.DebugMenu;
import debugmenu.SettingsMenu;
import settings.SettingsFragment;
import yo.app.R;

public final class DebugSettingsActivity extends BaseHostActivity<Fragment> {
    public DebugSettingsActivity() {
        // The base class gets the shared host launch listener and android.R.id.content, the id of
        // the window's root content view.
        super(YoHost.Companion.getInstance().getLaunchListener(), android.R.id.content);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        // A fresh fragment is built on each call, with no use of the saved state.
        return new DebugSettingsFragment();
    }

    public static final class DebugSettingsFragment extends SettingsFragment {

        public DebugSettingsFragment() {
            super(R.xml.debug_settings);
        }

        @Override
        public SettingsMenu createModel() {
            // ViewModelProvider(this) ties the DebugMenu to this fragment's store, so the same
            // instance comes back while that store lives, including across a configuration change.
            return new ViewModelProvider(this).get(DebugMenu.class);
        }
    }
}
