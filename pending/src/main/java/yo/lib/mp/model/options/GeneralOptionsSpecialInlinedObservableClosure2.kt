package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Property delegate that reports each assignment to GeneralOptions as a Boolean pair.
 */
class GeneralOptionsSpecialInlinedObservableClosure2(
    value: Boolean,
    private val owner: GeneralOptions,
) : ObservableProperty<Boolean>(value) {

    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
	     // A non-Boolean or null value throws ClassCastException here, after the new value is
	     // already stored.
	     val v1:Boolean = newValue as Boolean
	     val v0:Boolean = oldValue as Boolean
	     owner.invalidateOnChange(property, v0, v1)

    }
}
