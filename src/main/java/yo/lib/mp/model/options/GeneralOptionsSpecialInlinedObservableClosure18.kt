/*
 * Backs a nullable String property and, after every assignment, including to or from null,
 * forwards both values to GeneralOptions' invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class GeneralOptionsSpecialInlinedObservableClosure18(
    value: String?,
    private val owner: GeneralOptions,
) : ObservableProperty<String?>(value) {

    override fun afterChange(property: KProperty<*>, oldValue: String?, newValue: String?) {
	     owner.invalidateOnChange(property, oldValue, newValue)

    }
}
