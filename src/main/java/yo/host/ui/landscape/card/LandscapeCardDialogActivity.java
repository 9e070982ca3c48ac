/*
 * Hosts the same landscape card fragment and layout as the full activity, but gives the base class
 * model async access instead of a launch listener.
 */
package yo.host.ui.landscape.card;

import android.os.Bundle;

import app.activity.BaseHostActivity;

import landscape.card.LandscapeCardFragment;

import yo.app.R;
import yo.lib.mp.model.YoModel;

public final class LandscapeCardDialogActivity extends BaseHostActivity<LandscapeCardFragment> {
    public LandscapeCardDialogActivity() {
        // Only this constructor argument differs from the non-dialog activity; fragment creation
        // and layout are identical.
        super(YoModel.buildAsyncAccess(), R.id.fragment_container);
    }

    @Override
    protected LandscapeCardFragment createFragment(Bundle savedInstanceState) {
        LandscapeCardFragment fragment = new LandscapeCardFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_card_activity);
    }
}
