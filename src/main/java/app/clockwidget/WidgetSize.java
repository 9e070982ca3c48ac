/*
 * Width and height pair with value equality, so two sizes with the same dimensions compare equal
 * and hash alike; the fields have no setters.
 */
package app.clockwidget;

final class WidgetSize {
    private int width;
    private int height;

    public WidgetSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof WidgetSize)) return false;

        WidgetSize other = (WidgetSize) obj;
        if (width != other.width) return false;
        if (height != other.height) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds width and then height with the multiplier 31: width 2 and height 3 give 31 * 2 + 3
        // = 65.
        int hash = 0;
        hash = 31 * hash + width;
        return 31 * hash + height;
    }

    @Override
    public String toString() {
        return "WidgetView(width=" + width + ", height=" + height + ")";
    }
}
