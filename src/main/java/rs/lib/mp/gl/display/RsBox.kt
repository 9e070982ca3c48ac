package rs.lib.mp.gl.display

/**
 * The layout box (invalidate) under its other name; its manager still logs as RsBoxManager.
 */
typealias RsBox = Box
