/*
 * Text view whose selection drives an alpha-and-scale animator with scale 1.4 and minimum alpha
 * 0.3, starting unselected. It pivots on its left edge at mid-height.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.tv.search.AlphaScaleAnimator;

public class LocationNavigationTextView extends TextView {

    private final AlphaScaleAnimator focusAnimator = new AlphaScaleAnimator(this, 1.4f, 120);
    private boolean selected;

    public LocationNavigationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        focusAnimator.fadeEnabled = true;
        focusAnimator.minAlpha = 0.3f;
        focusAnimator.animate(false, true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            setPivotX(0);
            // The pivot is reset only when the bounds change. For example, a measured height of 40
            // puts the pivot at (0, 20).
            setPivotY(getMeasuredHeight() / 2);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Only a real change animates. The state lives in this field and is never passed to
        // TextView's setSelected.
        if (this.selected == selected) {
            return;
        }
        this.selected = selected;
        focusAnimator.animate(selected, false);
    }
}
