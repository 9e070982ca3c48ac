/*
 * Backs a Boolean property and, after each write, forwards the property with its old and new
 * values to the owning ReminderGuide's invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class GeneralOptionsReminderGuideSpecialInlinedObservableClosure(
    value: Boolean,
    private val owner: GeneralOptions.ReminderGuide,
) : ObservableProperty<Boolean>(value) {

    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
	     owner.invalidateOnChange(property, oldValue, newValue)

    }
}
