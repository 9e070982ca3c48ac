/*
 * Builds appdata server URLs and the local relative paths that mirror them.
 */
package yo.lib.mp.model.appdata

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds

object AppdataServer {
      /**
       * Recomputed on each read from YoModel.rootDomain, so it follows the current domain.
       */
      val SERVER_URL: String
          get() = "http://appdata." + YoModel.rootDomain

      const val LOCAL_DIR_NAME = "appdata"
      const val LANDSCAPE_DIR_NAME = "landscape"
      /**
       * Evaluates to "appdata/landscape".
       */
      const val LOCAL_LANDSCAPE_ROOT_PATH = LOCAL_DIR_NAME + "/" + LANDSCAPE_DIR_NAME
      const val WATER_NORMAL_NAME = "normal"
      const val WATER_ICE_NAME = "ice"
      const val WATER_ANIMATION_NAME = "anim"
      const val WATER_DIR_NAME = "water"
      const val WATER_OCEAN_SOUND_PACK_NAME = "ocean_sound_pack"
      const val FLAG_256_PATH = "flag/256"

      val LANDSCAPE_ROOT_URL: String
          get() = SERVER_URL + "/" + LANDSCAPE_DIR_NAME

      @JvmStatic
      fun buildRelativePathForLandscapeResource(resourcePath: String): String {
          // Example: "x/y.png" becomes "landscape/x/y.png".
          return LANDSCAPE_DIR_NAME + "/" + resourcePath
      }

      @JvmStatic
      fun resolveNativeLandscapePath(nativeLandscapeId: String?): String {
          // A null id throws NullPointerException through the non-null assertion.
          return NativeLandscapeIds.findShortId(nativeLandscapeId!!)
      }
}
