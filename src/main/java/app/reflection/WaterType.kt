package app.reflection

/** What kind of water a water part shows: a still pond, a river or the sea. */
enum class WaterType {
    POND,
    RIVER,
    SEA
}
