package layout;

import java.util.ArrayList;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Sized;

/**
 * Lays children out in rows of `columns` cells (one column by default: a vertical list). Each row
 * is as tall as its tallest child and each column as wide as its widest, with gap between rows,
 * spacing between columns and padding around. Mode HORIZONTAL puts every child in one row.
 * Align CENTER centres a child in its cell, END puts it at the cell's far edge; any other value
 * keeps it at the cell's start.
 */
public class DebugLayout implements LayoutAlgorithm {
    public static final int VERTICAL = 1;
    public static final int HORIZONTAL = 2;
    public static final int CENTER = 2;
    public static final int END = 3;

    private int mode = VERTICAL;
    private int columns = 1;
    private int align = 0;
    private float gap = 0f;
    private float spacing = 0f;
    private float padding = 0f;
    // NaN: the top padding follows padding.
    private float paddingTop = Float.NaN;

    public void setMode(int value) {
        mode = value;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int value) {
        columns = Math.max(1, value);
    }

    public void setAlign(int value) {
        align = value;
    }

    public void setAlignment(int value) {
        align = value;
    }

    public void setHorizontalAlign(int value) {
        align = value;
    }

    public float getGap() {
        return gap;
    }

    public void setGap(float value) {
        gap = value;
    }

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

    public void setPaddingTop(float value) {
        paddingTop = value;
    }

    static float widthOf(DisplayObject child) {
        return child instanceof Sized ? ((Sized) child).getWidth() : 0f;
    }

    static float heightOf(DisplayObject child) {
        return child instanceof Sized ? ((Sized) child).getHeight() : 0f;
    }

    static float offset(int align, float free) {
        if (align == CENTER) return free / 2f;
        if (align == END) return free;
        return 0f;
    }

    @Override
    public Bounds arrange(ArrayList<DisplayObject> children, Constraints constraints, Bounds bounds) {
        int n = children.size();
        int cols = mode == HORIZONTAL ? Math.max(1, n) : columns;
        int rows = (n + cols - 1) / cols;
        float[] colWidth = new float[cols];
        float[] rowHeight = new float[Math.max(1, rows)];
        for (int i = 0; i < n; i++) {
            DisplayObject child = children.get(i);
            colWidth[i % cols] = Math.max(colWidth[i % cols], widthOf(child));
            rowHeight[i / cols] = Math.max(rowHeight[i / cols], heightOf(child));
        }
        // With a single column a preferred width widens the column, so aligned children use it.
        if (cols == 1 && !Float.isNaN(constraints.prefWidth)) {
            colWidth[0] = Math.max(colWidth[0], constraints.prefWidth - 2 * padding);
        }
        float y = Float.isNaN(paddingTop) ? padding : paddingTop;
        float maxX = padding;
        for (int row = 0; row < rows; row++) {
            float x = padding;
            for (int col = 0; col < cols; col++) {
                int i = row * cols + col;
                if (i >= n) break;
                DisplayObject child = children.get(i);
                child.setX(x + offset(align, colWidth[col] - widthOf(child)));
                child.setY(y + offset(align, rowHeight[row] - heightOf(child)));
                x += colWidth[col] + spacing;
            }
            maxX = Math.max(maxX, x - spacing);
            y += rowHeight[row] + gap;
        }
        if (rows > 0) y -= gap;
        bounds.minX = 0f;
        bounds.minY = 0f;
        bounds.maxX = maxX + padding;
        bounds.maxY = y + padding;
        return bounds;
    }
}
