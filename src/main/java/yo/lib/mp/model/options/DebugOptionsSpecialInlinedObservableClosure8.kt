/*
 * Delegate for a Boolean property of DebugOptions: after every assignment, even of an equal value,
 * it passes the property, old value and new value to invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class DebugOptionsSpecialInlinedObservableClosure8(initialValue: Boolean, private val options: DebugOptions) : ObservableProperty<Boolean>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        options.invalidateOnChange(property, oldValue, newValue)
    }
}
