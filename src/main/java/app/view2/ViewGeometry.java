/*
 * Gives a view's center point and its bounding rectangle to callers that need positions.
 */
package app.view2;

import android.graphics.Point;
import android.graphics.Rect;

public interface ViewGeometry {
    Point getCenter();

    Rect getWindowRect();
}
