package util;

/**
 * Tests on list items.
 */
public final class Filters {
    private Filters() {
    }

    /**
     * A test on one item: item is set before matches() is asked.
     */
    public abstract static class Filter<T> {
        protected T item;

        protected abstract boolean matches();

        public final boolean matches(T value) {
            item = value;
            return matches();
        }
    }
}
