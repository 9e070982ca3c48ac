package app.reflection

/** What a water part mirrors: the scene above it (WATER) or nothing (NONE). */
enum class ReflectionType {
    NONE,
    WATER
}
