package app.gl

/**
 * How far the wind has carried the water's wave pattern: x, y the offset of the geometric waves,
 * z, w that of the finer ripples, which drift at half the speed. Passed to the shaders as a vec4.
 */
class WindOffset {
    val values = FloatArray(4)

    /**
     * Moves the pattern by the wind velocity ([vx], [vy] in wave texture units per second) over
     * [dtSec]; each offset wraps at 1, the size of the tiled texture.
     */
    fun advance(vx: Float, vy: Float, dtSec: Float) {
        values[0] = (values[0] + vx * dtSec) % 1f
        values[1] = (values[1] + vy * dtSec) % 1f
        values[2] = (values[2] + vx * dtSec * .5f) % 1f
        values[3] = (values[3] + vy * dtSec * .5f) % 1f
    }
}
