package seaside

/**
 * One sea channel: the x span that boats cross, their speed range, the depth (world z) range and
 * the clip that the channel is inserted below (null: on top).
 */
class ChannelConfig(
    val minX: Float,
    val maxX: Float,
    val minSpeed: Float,
    val maxSpeed: Float,
    val minZ: Float,
    val maxZ: Float,
    val anchorName: String?
)
