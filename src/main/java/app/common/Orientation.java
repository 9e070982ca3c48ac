/*
 * Maps orientation codes to rotation codes and gives a sign for each code.
 */
package app.common;

public final class Orientation {
    public static final Orientation INSTANCE = new Orientation();

    private Orientation() {
    }

    /**
     * Swaps 1 with 2 and 3 with 4. Any other code, including 0, returns 0.
     */
    public static final int toRotation(int orientation) {
        if (orientation == 1) {
            return 2;
        }
        if (orientation == 2) {
            return 1;
        }
        if (orientation == 3) {
            return 4;
        }
        if (orientation != 4) {
            return 0;
        }
        return 3;
    }

    public static final int getSign(int orientation) {
        // Codes 1 and 3 give -1, and every other code gives 1.
        return (orientation == 1 || orientation == 3) ? -1 : 1;
    }
}
