/*
 * Places the children in two passes over the list. The first pass sums their widths and finds the
 * tallest. The second pass sets each child's x and y from those totals. Widths and heights come
 * from DebugLayout's helpers, so a child that is not Sized takes no room. The returned bounds span
 * the row plus padding on every side.
 */
package layout;

import java.util.ArrayList;

import rs.lib.mp.pixi.DisplayObject;

/**
 * Lays children out in one row, gap apart, each placed vertically by align (DebugLayout.CENTER
 * centres it in the row's height, DebugLayout.END puts it at the bottom). Direction RIGHT_TO_LEFT
 * places the first child rightmost. Padding keeps the row that far from each edge.
 */
public class HorizontalLayout implements LayoutAlgorithm {
    public static final int LEFT_TO_RIGHT = 1;
    public static final int RIGHT_TO_LEFT = 2;

    private int direction = LEFT_TO_RIGHT;
    private int align = 0;
    private float gap = 0f;
    private float padding = 0f;

    public int getDirection() {
        return direction;
    }

    public void setDirection(int value) {
        direction = value;
    }

    public void setAlign(int value) {
        align = value;
    }

    public void setAlignment(int value) {
        align = value;
    }

    public void setVerticalAlign(int value) {
        align = value;
    }

    public float getGap() {
        return gap;
    }

    public void setGap(float value) {
        gap = value;
    }

    public float getPadding() {
        return padding;
    }

    public void setPadding(float value) {
        padding = value;
    }

    /**
     * Spacing is another name for gap: both accessor pairs share one field.
     */
    public float getSpacing() {
        return gap;
    }

    public void setSpacing(float value) {
        gap = value;
    }

    @Override
    public Bounds arrange(ArrayList<DisplayObject> children, Constraints constraints, Bounds bounds) {
        int n = children.size();
        float height = 0f;
        float width = 0f;
        for (int i = 0; i < n; i++) {
            DisplayObject child = children.get(i);
            height = Math.max(height, DebugLayout.heightOf(child));
            // The gap is added only before the second and later children. Widths 10, 20 and 30
            // with gap 5 total 70.
            width += DebugLayout.widthOf(child) + (i > 0 ? gap : 0f);
        }
        // Right to left starts at the row's right end and steps left. With the widths above, the
        // first child lands at padding + 60 and the last at padding.
        float x = padding + (direction == RIGHT_TO_LEFT ? width : 0f);
        for (int i = 0; i < n; i++) {
            DisplayObject child = children.get(i);
            float w = DebugLayout.widthOf(child);
            if (direction == RIGHT_TO_LEFT) {
                x -= w;
                child.setX(x);
                x -= gap;
            } else {
                child.setX(x);
                x += w + gap;
            }
            // With a row 40 tall, a child 10 tall sits at padding + 15 when centred and at padding
            // + 30 with END.
            child.setY(padding + DebugLayout.offset(align, height - DebugLayout.heightOf(child)));
        }
        bounds.minX = 0f;
        bounds.minY = 0f;
        bounds.maxX = width + 2 * padding;
        bounds.maxY = height + 2 * padding;
        return bounds;
    }
}
