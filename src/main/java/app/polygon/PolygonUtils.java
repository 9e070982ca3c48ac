/*
 * Point-in-polygon test by ray casting over a flat array of alternating x and y vertex
 * coordinates.
 */
package app.polygon;

public class PolygonUtils {

    public static boolean contains(double x, double y, double[] polygon) {
        boolean result = false;

        // j trails i and starts at the last vertex, so every edge is checked once, including the
        // one closing last to first; a trailing odd value is dropped.
        for (int i = 0, j = (int)(polygon.length / 2f) - 1, n = (int)(polygon.length / 2f); i < n; j = i++) {
            if (((polygon[(i * 2) + 1] < y) && (polygon[(j * 2) + 1] >= y))
                    || ((polygon[(j * 2) + 1] < y) && (polygon[(i * 2) + 1] >= y))) {
                if ((polygon[i * 2] <= x)
                        || (polygon[j * 2] <= x)) {
                    // Toggles when the edge crosses the line through y left of x. Example: square
                    // 0,0 2,0 2,2 0,2 with point (1,1); only the edge at x=0 toggles, giving true.
                    if (polygon[i * 2] + (y - polygon[(i * 2) + 1]) / (polygon[(j * 2) + 1] - polygon[(i * 2) + 1]) * (polygon[j * 2] - polygon[i * 2]) < x) {
                        result = !result;
                    }
                }
            }
        }

        return result;
    }
}
