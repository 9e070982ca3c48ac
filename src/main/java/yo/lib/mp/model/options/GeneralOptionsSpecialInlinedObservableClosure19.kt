/*
 * Backs a Long property and passes the property, old value and new value to GeneralOptions'
 * invalidateOnChange once each assignment has been stored.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class GeneralOptionsSpecialInlinedObservableClosure19(
    value: Long,
    private val owner: GeneralOptions,
) : ObservableProperty<Long>(value) {

    override fun afterChange(property: KProperty<*>, oldValue: Long, newValue: Long) {
	     owner.invalidateOnChange(property, oldValue, newValue)

    }
}
