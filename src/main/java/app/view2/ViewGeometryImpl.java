/*
 * Implements ViewGeometry for one Android view. It queries the view's location in the window on
 * every call, so results follow layout changes without any caching.
 */
package app.view2;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ViewGeometryImpl implements ViewGeometry {
    private final View view;

    public ViewGeometryImpl(View view2) {
        this.view = view2;
    }

    @Override // app.view2.ViewGeometry
    public Rect getWindowRect() {
        int[] outLocation = new int[2];
        this.view.getLocationInWindow(outLocation);
        // Uses the measured size, which can differ from the laid-out width and height that
        // getCenter uses.
        return new Rect(outLocation[0], outLocation[1], outLocation[0] + this.view.getMeasuredWidth(), outLocation[1] + this.view.getMeasuredHeight());
    }

    @Override // app.view2.ViewGeometry
    public Point getCenter() {
        int[] outLocation = new int[2];
        this.view.getLocationInWindow(outLocation);
        // Half sizes use integer division, so a 101 px width puts the center 50 px from the left
        // edge.
        return new Point(outLocation[0] + (this.view.getWidth() / 2), outLocation[1] + (this.view.getHeight() / 2));
    }
}
