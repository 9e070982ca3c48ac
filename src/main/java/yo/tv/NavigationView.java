/*
 * Relative layout that carries a public navigationContent reference, which LocationMenuView reads
 * through its parent.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class NavigationView extends RelativeLayout {

    public NavigationFragment navigationContent;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
