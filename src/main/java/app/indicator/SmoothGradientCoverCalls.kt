package app.indicator

import app.gl.ShaderManager
import app.gl.ShaderProgram
import rs.lib.mp.pixi.MpPixiRenderer

/*
 * The renderer's shader members in the forms the gradient cover calls.
 */

internal val MpPixiRenderer.shaderCache: ShaderManager
    get() = shaderManager

internal fun ShaderManager.loadShader(renderer: MpPixiRenderer, filePath: String, macros: Set<String>): ShaderProgram =
    acquire(renderer, filePath, macros)
