package rs.lib.mp.pixi

import app.landscape.stage.LandscapeTextureRepo

/**
 * The weather icon textures of the stage's shared textures whose region names start with name,
 * in the order of their names.
 */
fun LandscapeTextureRepo.getTextures(name: String): Array<RenderTextureDrawer> = weatherIconsTask.atlas.findRegions(name)
