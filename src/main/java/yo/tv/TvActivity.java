/*
 * TV entry activity that switches the device profile to TV mode when constructed, inflates the TV
 * layout, and supplies a TvRootFragment to the base class. Back presses go first to a
 * TvRootFragment or a MainFragment found in the root container, and then to default handling. New
 * intents go only to a TvRootFragment.
 */
package yo.tv;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.activity.BaseFragmentActivity;
import app.debug.MainFragment;
import app.host.YoHost;

import core.DeviceProfile;
import app.log.Logger;

import yo.app.R;

public class TvActivity extends BaseFragmentActivity<Fragment> {

    /**
     * Starts true, and is false only between onResume and onPause.
     */
    Boolean paused = true;

    public TvActivity() {
        // The container id passed here is the same one that back and intent handling later query.
        super(YoHost.getInstance().launchListener, R.id.tv_root_fragment);
        Logger.debug("TvActivity()");
        // TV mode is set when the activity object is built, before any lifecycle callback runs.
        DeviceProfile.setTvMode(true);
    }

    @Override
    protected void initContent(Bundle bundle) {
        setContentView(R.layout.tv_activity);
        Logger.info("TvActivity", "doCreate: %s", getIntent());
    }

    @Override
    public void onBackPressed() {
        Fragment contentFregment = getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        {
            if (contentFregment instanceof TvRootFragment) {
                TvRootFragment root = (TvRootFragment)contentFregment;
                // If the root fragment consumes the press, nothing else is tried and the activity
                // does not go back.
                if (root != null && root.consumeBackPress()) {
                    return;
                }
            }
        }

        // A MainFragment in the container gets the press instead. Returning true stops default
        // handling.
        if (contentFregment instanceof MainFragment) {
            if (((MainFragment)contentFregment).onBackPressed()) return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Fragment contentFregment = getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        {
            // Any other fragment in the container does not see the new intent.
            if (contentFregment instanceof TvRootFragment) {
                TvRootFragment root = (TvRootFragment)contentFregment;
                if (root == null) return;
                root.onNewIntentReceived(intent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected Fragment createFragment(Bundle bundle) {
        return new TvRootFragment();
    }
}
