/*
 * A sequence of values read through the iterator its implementations supply.
 */
package sequences;

import java.util.Iterator;

public interface Sequence<T> {
    Iterator<T> iterator();
}
