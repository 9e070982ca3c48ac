package rs.lib.mp.pixi

/**
 * The mutable float point (x, y, set) is PointF2; DisplayObject.globalToLocal takes it.
 */
typealias Point = PointF2
