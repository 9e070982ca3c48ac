package app.tuple

/**
 * A value with the weight of its chance in a random pick (see WeightedChooser).
 */
class WeightedValue<W : Number, V>(val weight: W, val value: V)
