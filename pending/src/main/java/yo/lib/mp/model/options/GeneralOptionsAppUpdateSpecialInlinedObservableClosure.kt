package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Property delegate that reports each assignment to the owning AppUpdate group, passing both
 * values as Long.
 */
class GeneralOptionsAppUpdateSpecialInlinedObservableClosure(
    value: Long,
    private val owner: GeneralOptions.AppUpdate,
) : ObservableProperty<Long>(value) {

    override fun afterChange(property: KProperty<*>, oldValue: Long, newValue: Long) {
	     // Any Number is accepted and widened, so an Int or Double stored here still reaches the
	     // owner as Long.
	     val v1:Long = (newValue as Number).toLong()
	     val v0:Long = (oldValue as Number).toLong()
	     owner.invalidateOnChange(property, v0, v1)

    }
}
