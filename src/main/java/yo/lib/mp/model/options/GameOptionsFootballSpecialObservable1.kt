/*
 * Delegate for a Boolean property of GameOptions.Football: after every assignment, even of an
 * equal value, it passes the property, old value and new value to the football node's
 * invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class GameOptionsFootballSpecialObservable1(initialValue: Boolean, private val football: GameOptions.Football) : ObservableProperty<Boolean>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        football.invalidateOnChange(property, oldValue, newValue)
    }
}
