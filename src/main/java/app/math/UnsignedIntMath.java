package app.math;

class UnsignedIntMath {

    /**
     * Returns the lesser of two {@code int} values compared as unsigned.
     */
    public static int min(int a, int b) {
        // Returns a when the values are equal; min(3, -2) is 3.
        return Integer.compareUnsigned(a, b) > 0 ? b : a;
    }
}
