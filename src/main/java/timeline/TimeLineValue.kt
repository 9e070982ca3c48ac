package timeline

import model.LabelValue

/** A step of the radar time line: its label, whether it is the live frame, its time and place on the axis. */
class TimeLineValue(label: String, val isLive: Boolean, time: Long, position: Float) : LabelValue(label, time, position)
