package landscape

import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * One of the city skyline's parts. Its own code is not among the files: it shows nothing and does
 * nothing beyond being a part of the tree.
 */
class CommentsAdapter : LandscapePart()
