/*
 * Plain GLSurfaceView subclass that only passes the context through.
 */
package talbera.render

import android.content.Context
import android.opengl.GLSurfaceView

open class BaseGlSurfaceView constructor(context: Context) : GLSurfaceView(context) {

}
