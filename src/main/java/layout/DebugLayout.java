package layout;

import java.util.ArrayList;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayUtils;

/**
 * Stacks children top to bottom (mode 1) or left to right (mode 2) with a gap between them, inside
 * a padding. In mode 1 the children may fill several columns, row by row, with spacing between
 * the columns. Align places each child across the stacking axis: 1 start, 2 center, 3 end; other
 * values keep the start.
 */
public class DebugLayout implements LayoutAlgorithm {
    public static final int VERTICAL = 1;
    public static final int HORIZONTAL = 2;

    private int mode = VERTICAL;
    private int align = 1;
    private int direction = 1;
    private int columns = 1;
    private float gap;
    private float spacing;
    private float padding;
    private float paddingTop = Float.NaN;

    public DebugLayout() {
    }

    protected DebugLayout(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int value) {
        mode = value;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int value) {
        align = value;
    }

    public void setHorizontalAlign(int value) {
        setAlign(value);
    }

    /**
     * 1 places the children in their order, 2 in reverse order along the stacking axis.
     */
    public int getDirection() {
        return direction;
    }

    public void setDirection(int value) {
        direction = value;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int value) {
        columns = value;
    }

    public float getGap() {
        return gap;
    }

    public void setGap(float value) {
        gap = value;
    }

    /**
     * Space between columns.
     */
    public float getSpacing() {
        return spacing;
    }

    public void setSpacing(float value) {
        spacing = value;
    }

    public float getPadding() {
        return padding;
    }

    public void setPadding(float value) {
        padding = value;
    }

    /**
     * NaN means the top padding follows the padding.
     */
    public void setPaddingTop(float value) {
        paddingTop = value;
    }

    @Override
    public Bounds arrange(ArrayList<DisplayObject> children, Constraints constraints, Bounds bounds) {
        float top = Float.isNaN(paddingTop) ? padding : paddingTop;
        int n = children.size();
        boolean vertical = mode != HORIZONTAL;
        int cols = vertical ? Math.max(1, columns) : n;
        int rows = cols == 0 ? 0 : (n + cols - 1) / cols;
        // Each column is as wide as its widest child and each row as tall as its tallest one; in
        // mode 2 the single row holds one column per child.
        float[] colWidth = new float[Math.max(cols, 1)];
        float[] rowHeight = new float[Math.max(rows, 1)];
        for (int i = 0; i < n; i++) {
            DisplayObject child = children.get(order(i, n));
            int r = i / Math.max(cols, 1);
            int c = i % Math.max(cols, 1);
            colWidth[c] = Math.max(colWidth[c], DisplayUtils.getWidth(child));
            rowHeight[r] = Math.max(rowHeight[r], DisplayUtils.getHeight(child));
        }
        float contentWidth = 0;
        for (int c = 0; c < cols; c++) contentWidth += colWidth[c];
        float contentHeight = 0;
        for (int r = 0; r < rows; r++) contentHeight += rowHeight[r];
        float colGap = vertical ? spacing : gap;
        float rowGap = vertical ? gap : 0;
        if (cols > 1) contentWidth += colGap * (cols - 1);
        if (rows > 1) contentHeight += rowGap * (rows - 1);
        // A preferred size wider or taller than the content gives the room that align uses.
        float innerWidth = contentWidth;
        if (!Float.isNaN(constraints.prefWidth)) innerWidth = Math.max(innerWidth, constraints.prefWidth - 2 * padding);
        float innerHeight = contentHeight;
        if (!Float.isNaN(constraints.prefHeight)) innerHeight = Math.max(innerHeight, constraints.prefHeight - top - padding);

        float y = top;
        for (int r = 0; r < rows; r++) {
            float x = padding;
            for (int c = 0; c < cols; c++) {
                int i = r * cols + c;
                if (i >= n) break;
                DisplayObject child = children.get(order(i, n));
                if (vertical) {
                    float cellWidth = cols == 1 ? innerWidth : colWidth[c];
                    child.setX(x + offset(cellWidth, DisplayUtils.getWidth(child)));
                    child.setY(y);
                } else {
                    child.setX(x);
                    child.setY(y + offset(innerHeight, DisplayUtils.getHeight(child)));
                }
                x += colWidth[c] + colGap;
            }
            y += rowHeight[r] + rowGap;
        }
        bounds.minX = 0;
        bounds.minY = 0;
        bounds.maxX = innerWidth + 2 * padding;
        bounds.maxY = innerHeight + top + padding;
        return bounds;
    }

    private int order(int i, int n) {
        return direction == 2 ? n - 1 - i : i;
    }

    private float offset(float room, float size) {
        if (align == 2) return (room - size) / 2;
        if (align == 3) return room - size;
        return 0;
    }
}
