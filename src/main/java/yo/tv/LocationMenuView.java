/*
 * Relative layout for four location menu buttons, which are looked up by id once inflation
 * finishes. It gives them a path to the navigation fragment through its parent.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import yo.app.R;

public class LocationMenuView extends RelativeLayout {

    public LocationMenuButton deleteBetaButton;
    public LocationMenuButton upButton;
    public LocationMenuButton downButton;
    public LocationMenuButton deleteButton;

    public NavigationFragment getNavigationFragment() {
        // Casts the parent to NavigationView and returns its navigationContent field, which is
        // null if it was never assigned.
        NavigationView navigationView = (NavigationView) getParent();
        return navigationView.navigationContent;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These fields stay null until inflation completes.
        deleteBetaButton = findViewById(R.id.delete_beta_button);
        upButton = findViewById(R.id.up_button);
        downButton = findViewById(R.id.down_button);
        deleteButton = findViewById(R.id.delete_button);
    }

    public LocationMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
