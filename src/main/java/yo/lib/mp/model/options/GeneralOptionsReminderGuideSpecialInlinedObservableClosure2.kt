/*
 * Backs a Long property of ReminderGuide, calling the owner's invalidateOnChange with the property
 * and its old and new values after every assignment.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class GeneralOptionsReminderGuideSpecialInlinedObservableClosure2(
    value: Long,
    private val owner: GeneralOptions.ReminderGuide,
) : ObservableProperty<Long>(value) {

    override fun afterChange(property: KProperty<*>, oldValue: Long, newValue: Long) {
	     owner.invalidateOnChange(property, oldValue, newValue)

    }
}
