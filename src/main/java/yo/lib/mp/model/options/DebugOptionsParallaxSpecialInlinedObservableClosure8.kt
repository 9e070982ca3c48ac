/*
 * Delegate for a Float property of DebugOptions.Parallax: after every assignment, even of an equal
 * value, it passes the property, old value and new value to the parallax node's
 * invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class DebugOptionsParallaxSpecialInlinedObservableClosure8(initialValue: Float, private val parallax: DebugOptions.Parallax) : ObservableProperty<Float>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Float, newValue: Float) {
        parallax.invalidateOnChange(property, oldValue, newValue)
    }
}
