/*
 * Backs a Boolean delegated property and, after every assignment, even of an equal value, passes
 * property, old and new value to invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class GeneralOptionsSpecialInlinedObservableClosure3(value: Boolean, private val options: GeneralOptions) : ObservableProperty<Boolean>(value) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        options.invalidateOnChange<Boolean>(property, oldValue, newValue)
    }
}
