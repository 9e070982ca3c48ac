/*
 * A Signal that holds a current value. Assigning a value not equal to it stores and dispatches it;
 * assigning an equal one does nothing.
 */
package rs.lib.mp.event

class ValueSignal<T>(value: T) : Signal<T>() {
    var value: T = value
        set(value) {
            if (field == value) {
                return
            }
            field = value
            dispatchCurrent()
        }

    fun get(): T = value

    /** The value, in the call form some callers use. */
    @JvmName("currentValue")
    fun getValue(): T = value

    fun set(newValue: T) {
        value = newValue
    }

    fun dispatchCurrent() {
        dispatch(this.value)
    }
}
