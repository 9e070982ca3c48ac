/*
 * Search screen that looks up its TvSearchFragment after inflating the layout and routes D-pad
 * left and search requests to it. Both choices depend on whether the fragment has voice results.
 */
package yo.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import yo.app.R;

public class TvSearchActivity extends FragmentActivity {

    private TvSearchFragment searchFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_search_layout);
        searchFragment = (TvSearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Without voice results, left moves focus to the search bar. In every case the key
            // event still reaches default handling.
            if (!searchFragment.hasVoiceResults()) {
                searchFragment.focusSearchBar();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onSearchRequested() {
        if (searchFragment.hasVoiceResults()) {
            // With voice results present, a search request opens a new instance of this activity
            // instead of starting voice input. Returning true marks the request as handled.
            startActivity(new Intent(this, TvSearchActivity.class));
        } else {
            searchFragment.startVoiceSearch();
        }
        return true;
    }
}
