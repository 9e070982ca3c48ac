package app.interpolation

/**
 * A named animatable property of objects of type T: get reads it as a float, set writes a value
 * to it. Tween.create animates one on its object.
 */
abstract class FloatProperty2<T>(val name: String?) {
    abstract fun get(ob: T): Float

    abstract fun set(ob: T, value: Any)
}
