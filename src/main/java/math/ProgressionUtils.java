/*
 * Finds the last value an int or long arithmetic progression reaches when it steps from start
 * toward end. It works this out with modulo arithmetic instead of iterating, and a zero step
 * throws.
 */
package math;

public final class ProgressionUtils {
    public static final int lastElement(int start, int end, int step) {
        if (step > 0) {
            if (start < end) {
                // Moves end down to the nearest reachable value. Start 1, end 9, step 3 gives
                // differenceModulo 2, so the result is 7 (1, 4, 7).
                end -= differenceModulo(end, start, step);
            }
        } else if (step < 0) {
            if (start > end) {
                // Mirror case for negative steps. Start 10, end 1, step -4 gives differenceModulo
                // 1, so end rises to 2 (10, 6, 2).
                end += differenceModulo(start, end, -step);
            }
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
        // When the range is empty for the step's direction, end is returned unchanged.
        return end;
    }

    public static final long lastElement(long start, long end, long step) {
        if (step > 0) {
            if (start < end) {
                end -= differenceModulo(end, start, step);
            }
        } else if (step < 0) {
            if (start > end) {
                end += differenceModulo(start, end, -step);
            }
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
        return end;
    }

    private static final int differenceModulo(int a, int b, int c) {
        // Reducing each operand mod c first keeps the subtraction from overflowing; the outer mod
        // brings the result into 0 to c-1.
        return mod(mod(a, c) - mod(b, c), c);
    }

    private static final long differenceModulo(long a, long b, long c) {
        return mod(mod(a, c) - mod(b, c), c);
    }

    /**
     * Java's % keeps the dividend's sign, so -7 % 3 is -1, which this corrects to 2.
     */
    private static final int mod(int a, int b) {
        int r = a % b;
        return r >= 0 ? r : r + b;
    }

    private static final long mod(long a, long b) {
        long r = a % b;
        return r >= 0 ? r : r + b;
    }
}
