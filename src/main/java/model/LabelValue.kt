package model

/**
 * One step of a time seek bar: its label, its time and its position on the axis.
 */
open class LabelValue(val label: String, val time: Long, val position: Float)
