/*
 * Works like FloatProperty but for longs. The untyped value must be a Number and reaches
 * setLongValue through longValue.
 */
package app.interpolation;

public abstract class LongProperty<T> extends FloatProperty2 {
    public void setValue(T object, long value) {
        setLongValue(object, value);
    }

    public abstract void setLongValue(T object, long value);

    @Override
    public void set(Object object, Object value) {
        setValue((T) object, ((Number) value).longValue());
    }

    protected LongProperty() {
        super(null);
    }
}
