package app.common

/**
 * The app's formatting settings (units and the time format are read through UnitSettings and
 * TimeFormat); the inspector widget takes hold of it while it formats its lines.
 */
object FormatSettings
