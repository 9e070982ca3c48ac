package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Property delegate that reports each assignment to GeneralOptions, passing both values as Int.
 */
class GeneralOptionsSpecialInlinedObservableClosure20(
    value: Int,
    private val owner: GeneralOptions,
) : ObservableProperty<Int>(value) {

    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
	     // toInt keeps only the low 32 bits of a Long, so 4294967297 arrives as 1.
	     val v1:Int = (newValue as Number).toInt()
	     val v0:Int = (oldValue as Number).toInt()
	     owner.invalidateOnChange(property, v0, v1)

    }
}
