package yo.lib.gl.town.car

/**
 * A color of -1 for color2 or color3 means the same as color1.
 */
class LorryStyle @JvmOverloads constructor(var color1: Int, color2: Int = -1, color3: Int = -1) {
    var color2 = 0xE8DFC8
    var color3 = 0xE8DFC8

    init {
        // -1 is a sentinel, so a colour value of -1 cannot be stored as itself.
        this.color2 = if (color2 == -1) color1 else color2
        this.color3 = if (color3 != -1) color3 else color1
    }
}
