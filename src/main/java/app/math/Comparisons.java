package app.math;

import java.util.Comparator;

/**
 * Natural-order comparison of Comparable values, behind ComparisonUtils.
 */
final class Comparisons {
    private Comparisons() {
    }

    @SuppressWarnings("unchecked")
    static Comparator naturalOrder() {
        return (l, r) -> compare((Comparable) l, (Comparable) r);
    }

    @SuppressWarnings("unchecked")
    static int compare(Comparable l, Comparable r) {
        return l.compareTo(r);
    }
}
