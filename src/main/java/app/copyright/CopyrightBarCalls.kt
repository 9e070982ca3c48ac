package app.copyright

import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView

/** The landscape's view, in the form the copyright bar reads it (its view info). */
internal val Landscape.model: LandscapeView
    get() = view
