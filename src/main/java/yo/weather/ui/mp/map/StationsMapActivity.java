/*
 * Hosts a StationsMapFragment in an activity with no visible action bar. The base host is given
 * the async model access and the fragment container id, and each new fragment receives the
 * launching intent's extras.
 */
package yo.weather.ui.mp.map;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.activity.BaseHostActivity;
import app.weather.ui.IdRes;
import app.weather.ui.LayoutRes;

import stations.StationsMapFragment;

import yo.lib.mp.model.YoModel;

public final class StationsMapActivity extends BaseHostActivity<StationsMapFragment> {
    public StationsMapActivity() {
        super(YoModel.buildAsyncAccess(), IdRes.fragmentContainer);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(LayoutRes.stationsMapActivity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected StationsMapFragment createFragment(Bundle savedInstanceState) {
        StationsMapFragment fragment = new StationsMapFragment();
        // The extras pass through as they are, so the fragment reads exactly what the caller put
        // in the intent. If the intent had no extras, the arguments are null.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
