package tutorial

import app.YoWindowApp
import rs.lib.mp.pixi.TextureAtlas

/**
 * The window's loaded tutorial atlas, under the name the time-swipe tutorial uses.
 */
internal val YoWindowApp.atlas: TextureAtlas?
    get() = textureAtlas
