/*
 * Backs a Boolean property; after each assignment the owner's invalidateOnChange receives the
 * property plus its previous and new values.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class GeneralOptionsSpecialInlinedObservableClosure14(
    value: Boolean,
    private val owner: GeneralOptions,
) : ObservableProperty<Boolean>(value) {

    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
	     owner.invalidateOnChange(property, oldValue, newValue)

    }
}
