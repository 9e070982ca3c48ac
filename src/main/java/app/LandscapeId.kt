package app

import yo.lib.mp.gl.landscape.core.Landscape

/**
 * The landscape's id, from its info (the window compares it with the landscape to open).
 */
val Landscape.id: String
    get() = requireInfo().id
