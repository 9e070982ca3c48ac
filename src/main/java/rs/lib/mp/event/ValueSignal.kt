package rs.lib.mp.event

class ValueSignal<T>(value: T) : Signal<T>() {
    private var value: T
    fun getValue(): T {
        return value
    }

    fun setValue(value: T) {
        // Uses equals, so setting an equal value dispatches nothing; dispatchCurrent forces a
        // dispatch.
        if (this.value == value) {
            return
        }
        this.value = value
        dispatchCurrent()
    }

    fun dispatchCurrent() {
        dispatch(this.value)
    }

    init {
        this.value = value
    }
}
