/*
 * Delegate for a Long property of GameOptions.Football: after every assignment, even of an equal
 * value, it passes the property, old value and new value to the football node's
 * invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class GameOptionsFootballSpecialObservable3(initialValue: Long, private val football: GameOptions.Football) : ObservableProperty<Long>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Long, newValue: Long) {
        football.invalidateOnChange(property, oldValue, newValue)
    }
}
