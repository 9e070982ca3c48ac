package landscape.parts

import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A part the town's street life holds under the name "sceneContext". Its own code is not among
 * the files: it shows nothing and does nothing beyond being a part of the tree.
 */
class SceneContext : LandscapePart("sceneContext")
