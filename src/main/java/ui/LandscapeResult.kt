package ui

import app.util.Bundle2

/**
 * How the landscape card finishes: the result code (10 chosen, 12 deleted, 13 edited, 14 surprise),
 * the extras and the chosen landscape id as the result's data.
 */
class LandscapeResult(@JvmField val resultCode: Int, @JvmField val extras: Bundle2, @JvmField val uri: String?)
