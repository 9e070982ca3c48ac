/*
 * Delegate for a String property of DebugOptions: after every assignment, even of an equal value,
 * it passes the property, old value and new value to invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class DebugOptionsSpecialInlinedObservableClosure12(initialValue: String, private val options: DebugOptions) : ObservableProperty<String>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        options.invalidateOnChange(property, oldValue, newValue)
    }
}
