package v2;

/**
 * Array helpers for the palettes built from other palettes (CarColor).
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * A new array holding first's items, then second's.
     */
    public static int[] concat(int[] first, int[] second) {
        int[] result = new int[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
