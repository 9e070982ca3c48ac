/*
 * Declares arranging display-object children within constraints, taking bounds and returning
 * bounds.
 */
package layout;

import java.util.ArrayList;

import rs.lib.mp.pixi.DisplayObject;

public interface LayoutAlgorithm {
    Bounds arrange(ArrayList<DisplayObject> children, Constraints constraints, Bounds bounds);
}
