package app.state

/**
 * A located resource that holds one file of an icon atlas (its image or its region table) for one
 * screen density.
 */
abstract class IconSpec : LegacyBase()
