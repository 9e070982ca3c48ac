/*
 * Delegate for an Int property of DebugOptions: after every assignment, even of an equal value, it
 * passes the property, old value and new value to invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class DebugOptionsSpecialInlinedObservableClosure14(initialValue: Int, private val options: DebugOptions) : ObservableProperty<Int>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        options.invalidateOnChange(property, oldValue, newValue)
    }
}
