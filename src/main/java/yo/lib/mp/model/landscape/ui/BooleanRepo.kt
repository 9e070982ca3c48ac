/*
 * Declares an interface with a single readable and writable Boolean property.
 */
package yo.lib.mp.model.landscape.ui

interface BooleanRepo {
    var b: Boolean
}
