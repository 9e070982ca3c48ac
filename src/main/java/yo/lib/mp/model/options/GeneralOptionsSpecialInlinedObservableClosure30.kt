/*
 * Backs a Long delegated property and, after every assignment, even of an equal value, passes
 * property, old and new value to invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class GeneralOptionsSpecialInlinedObservableClosure30(value: Long, private val options: GeneralOptions) : ObservableProperty<Long>(value) {
    override fun afterChange(property: KProperty<*>, oldValue: Long, newValue: Long) {
        options.invalidateOnChange<Long>(property, oldValue, newValue)
    }
}
