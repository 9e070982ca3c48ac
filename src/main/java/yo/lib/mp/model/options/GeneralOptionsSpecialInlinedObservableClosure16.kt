/*
 * Backs an Int property and, after every assignment, forwards the property with its old and new
 * values to GeneralOptions' invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class GeneralOptionsSpecialInlinedObservableClosure16(
    value: Int,
    private val owner: GeneralOptions,
) : ObservableProperty<Int>(value) {

    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
	     owner.invalidateOnChange(property, oldValue, newValue)

    }
}
