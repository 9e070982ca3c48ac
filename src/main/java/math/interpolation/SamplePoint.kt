/*
 * Pairs a float sample position with an untyped value for interpolation.
 */
package math.interpolation

class SamplePoint(@JvmField var position: Float, @JvmField var y: Any)
