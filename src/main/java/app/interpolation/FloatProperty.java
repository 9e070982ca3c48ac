/*
 * Adapts an untyped set(Object, Object) call to a typed float setter. The value must be a Number,
 * is converted with floatValue, and is passed on to setFloatValue.
 */
package app.interpolation;

public abstract class FloatProperty<T> extends FloatProperty2 {
    public void setValue(T object, float value) {
        setFloatValue(object, value);
    }

    public abstract void setFloatValue(T object, float value);

    @Override
    public void set(Object object, Object value) {
        setValue((T) object, ((Number) value).floatValue());
    }

    protected FloatProperty() {
        super(null);
    }
}
