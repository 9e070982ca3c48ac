/*
 * Wraps abstract read and write behind the final getValue and setValue, so subclasses supply only
 * storage.
 */
package app.common;

public abstract class ValueHolder<T> {
    public abstract T read();

    public abstract void write(T value);

    public final T getValue() {
        return read();
    }

    public final void setValue(T value) {
        write(value);
    }
}
