/*
 * Text view whose selection drives an alpha-and-scale animator with scale 1.2 and minimum alpha
 * 0.2, starting unselected. It pivots on its left edge at mid-height.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.tv.search.AlphaScaleAnimator;

public class LocationSearchResultTextView extends TextView {

    private final AlphaScaleAnimator focusAnimator = new AlphaScaleAnimator(this, 1.2f, 120);
    private boolean selected;

    public LocationSearchResultTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        focusAnimator.fadeEnabled = true;
        focusAnimator.minAlpha = 0.2f;
        focusAnimator.animate(false, true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            setPivotX(0);
            // For example, a measured height of 30 puts the pivot at (0, 15), set only when the
            // bounds change.
            setPivotY(getMeasuredHeight() / 2);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Only a real change animates. The flag is kept here and not passed to the superclass.
        if (this.selected == selected) {
            return;
        }
        this.selected = selected;
        focusAnimator.animate(selected, false);
    }
}
