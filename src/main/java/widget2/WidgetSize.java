package widget2;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;

import java.util.ArrayList;
import java.util.List;

/**
 * A home-screen widget's size in dp, as the launcher reports it in the widget options: the width
 * range and the height range. In portrait the widget is its min width by its max height, in
 * landscape its max width by its min height. On API 31+ the launcher may also list its exact
 * sizes.
 */
public class WidgetSize {
    public int minWidth;
    public int minHeight;
    public int maxWidth;
    public int maxHeight;
    public int portraitWidth;
    public int portraitHeight;
    public int landscapeWidth;
    public int landscapeHeight;
    private final List<SizeF> sizes;

    public WidgetSize(int minWidth, int minHeight, int maxWidth, int maxHeight) {
        this(minWidth, minHeight, maxWidth, maxHeight, null);
    }

    public WidgetSize(Bundle options) {
        this(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT),
                readSizes(options));
    }

    private WidgetSize(int minWidth, int minHeight, int maxWidth, int maxHeight, List<SizeF> sizes) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        portraitWidth = minWidth;
        portraitHeight = maxHeight;
        landscapeWidth = maxWidth;
        landscapeHeight = minHeight;
        this.sizes = sizes;
    }

    private static List<SizeF> readSizes(Bundle options) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null;
        return options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
    }

    /**
     * The exact sizes the launcher listed (API 31+), or null.
     */
    public List<SizeF> getSizes() {
        return sizes == null ? null : new ArrayList<>(sizes);
    }

    public WidgetSize copy() {
        WidgetSize copy = new WidgetSize(minWidth, minHeight, maxWidth, maxHeight, sizes);
        copy.portraitWidth = portraitWidth;
        copy.portraitHeight = portraitHeight;
        copy.landscapeWidth = landscapeWidth;
        copy.landscapeHeight = landscapeHeight;
        return copy;
    }

    /**
     * False when the launcher has not reported the size yet.
     */
    public boolean isValid() {
        return minWidth > 0 && minHeight > 0 && maxWidth > 0 && maxHeight > 0;
    }

    @Override
    public String toString() {
        return "WidgetSize(width=" + minWidth + ".." + maxWidth + ", height=" + minHeight + ".." + maxHeight + ", sizes=" + sizes + ")";
    }
}
