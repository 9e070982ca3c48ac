package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Property delegate that reports each assignment to the owning ReminderGuide group, passing both
 * values as Long.
 */
class GeneralOptionsReminderGuideSpecialInlinedObservableClosure2(
    value: Long,
    private val owner: GeneralOptions.ReminderGuide,
) : ObservableProperty<Long>(value) {

    override fun afterChange(property: KProperty<*>, oldValue: Long, newValue: Long) {
	     // Any Number is widened to Long; a fractional value such as 2.9 is truncated to 2 before
	     // reaching the owner.
	     val v1:Long = (newValue as Number).toLong()
	     val v0:Long = (oldValue as Number).toLong()
	     owner.invalidateOnChange(property, v0, v1)

    }
}
