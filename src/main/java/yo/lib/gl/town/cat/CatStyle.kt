/*
 * Holds a cat's fur color and stripe color. A stripe of -1 means none.
 */
package yo.lib.gl.town.cat

class CatStyle @JvmOverloads constructor(var color: Int, var stripeColor: Int = -1) {

}
