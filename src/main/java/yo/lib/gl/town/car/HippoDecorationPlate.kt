package yo.lib.gl.town.car

/**
 * Where one flower plate sits on the hippie bus body: its offset in vector units and its scale.
 */
class HippoDecorationPlate(val x: Float, val y: Float, val scale: Float)
