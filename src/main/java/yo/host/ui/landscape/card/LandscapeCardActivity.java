/*
 * Hosts a landscape card fragment as a full-screen activity, passing the host's launch listener to
 * the base class and inflating the layout that holds the fragment container.
 */
package yo.host.ui.landscape.card;

import android.os.Bundle;

import app.activity.BaseHostActivity;
import app.host.YoHost;

import landscape.card.LandscapeCardFragment;

import yo.app.R;

public final class LandscapeCardActivity extends BaseHostActivity<LandscapeCardFragment> {
    public LandscapeCardActivity() {
        super(YoHost.Companion.getInstance().getLaunchListener(), R.id.fragment_container);
    }

    @Override
    protected LandscapeCardFragment createFragment(Bundle savedInstanceState) {
        LandscapeCardFragment fragment = new LandscapeCardFragment();
        // The launching intent's extras become the fragment arguments, so whatever the caller put
        // in the intent is what the fragment reads.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_card_activity);
    }
}
