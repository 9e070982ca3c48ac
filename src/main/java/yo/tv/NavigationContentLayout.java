/*
 * Linear layout that lets one registered listener choose the next focus target during focus
 * search, falling back to the default search when no listener is set or it returns null. The
 * child-focus listener type is empty and its setter stores nothing. The other overrides just defer
 * to LinearLayout.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class NavigationContentLayout extends LinearLayout {
    public interface OnChildFocusListener {

    }

    public interface OnFocusSearchListener {

        /**
         * Return a view to redirect focus, or null to let the normal search run.
         */
        View onFocusSearch(View focused, int dir);

    }

    private OnFocusSearchListener focusSearchListener;

    @Override
    public View focusSearch(View focused, int direction) {
        if (focusSearchListener != null) {
            View result = focusSearchListener.onFocusSearch(focused, direction);
            if (result != null) {
                return result;
            }
        }

        return super.focusSearch(focused, direction);
    }

    public NavigationContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }

    // The listener is accepted but not used by this layout.
    public void setOnChildFocusListener(OnChildFocusListener listener) {
    }

    public void setOnFocusSearchListener(OnFocusSearchListener listener) {
        // Passing null removes the redirect.
        focusSearchListener = listener;
    }
}
