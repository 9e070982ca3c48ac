package app.gl

// A point in world space, as Projection2.project takes it.
class WorldPos(@JvmField var x: Float, @JvmField var y: Float, @JvmField var z: Float)
