package app.math;

public final class IntMath extends UnsignedIntMath{
    /**
     * Returns the lesser of two {@code int} values compared as unsigned.
     */
    public static int min(int a, int b) {
        // Compares as unsigned: min(-1, 1) is 1, because -1 is 0xFFFFFFFF.
        return UnsignedIntMath.min(a, b);
    }

}
