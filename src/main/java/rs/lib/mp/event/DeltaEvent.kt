/*
 * An Event that also carries one non-null delta value of any type.
 */
package rs.lib.mp.event

class DeltaEvent(type: String?, @JvmField var delta: Any) : Event(type)
