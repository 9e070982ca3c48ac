/*
 * Backs a Boolean property and, after every assignment, forwards the property with its old and new
 * values to the owning Parallax's invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class GeneralOptionsParallaxSpecialInlinedObservableClosure(
    value: Boolean,
    private val owner: GeneralOptions.Parallax,
) : ObservableProperty<Boolean>(value) {

    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
	     owner.invalidateOnChange(property, oldValue, newValue)

    }
}
