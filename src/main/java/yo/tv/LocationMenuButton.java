/*
 * Menu image button whose alpha follows its hidden and focus state, with a scale animator also
 * driven by focus. Hidden fades it to 0. Unfocused dims it to 0.3. Focused shows it fully. A left
 * focus search leaves for the navigation fragment's focused view, except from the delete button.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import app.tv.search.AlphaScaleAnimator;

import yo.app.R;

public class LocationMenuButton extends ImageButton {

    private boolean hidden = false;
    private final AlphaScaleAnimator focusAnimator = new AlphaScaleAnimator(this, 1.2f, 120);

    public LocationMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        focusAnimator.animate(false, true);
        updateAlpha();
    }

    private void updateAlpha() {
        // Hidden takes priority over focus. Only alpha is changed, and the animator keeps its last
        // state.
        if (this.hidden) {
            animate().alpha(0.0f);
            return;
        }
        if (!isFocused()) {
            animate().alpha(0.3f);
            focusAnimator.animate(false, false);
            return;
        }
        animate().alpha(1);
        focusAnimator.animate(true, false);
    }

    @Override
    public View focusSearch(int direction) {
        // This needs the parent to be a LocationMenuView whose own parent is a NavigationView.
        if (direction == FOCUS_LEFT && getId() != R.id.delete_button) {
            return getMenuView().getNavigationFragment().getFocusedView();
        }
        return super.focusSearch(direction);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        updateAlpha();
    }

    private LocationMenuView getMenuView() {
        return (LocationMenuView) getParent();
    }

    public void setHidden(boolean hidden) {
        // Repeating the same value returns early, so no animation restarts.
        if (this.hidden == hidden) {
            return;
        }
        this.hidden = hidden;
        updateAlpha();
    }
}
