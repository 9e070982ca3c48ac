package app.math;

import java.util.Comparator;

public final class ComparisonUtils extends ComparisonsBase {

    /**
     * Returns a comparator that compares {@link Comparable} objects in natural
     * order.
     *
     * @return a comparator that compares {@link Comparable} objects in natural
     *     order
     */
    public static Comparator naturalOrder() {
        // The raw Comparator has no compile-time type check, so comparing unrelated Comparable
        // types fails only when compare runs.
        return Comparator.naturalOrder();
    }

    /**
     * Compares two {@link Comparable} values.
     *
     * @param l left value.
     * @param r right value.
     */

    public static int compare(final Comparable l, final Comparable r) {
        return l.compareTo(r);
    }

}
