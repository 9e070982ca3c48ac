/*
 * Texture manager that, when debug flags are on and BitmapManager is enabled, logs a BitmapManager
 * summary on a fixed cadence of dispose calls.
 */
package app.renderer

import bitmap.BitmapManager
import app.common.App
import app.common.DebugFlags
import app.common.Log2
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTextureManager

class BitmapTextureManager(renderer: MpPixiRenderer) : MpTextureManager(renderer) {

    companion object {

        /**
         * This lives in the companion, so the count is shared by all instances and counts disposes
         * across every manager.
         */
        private var frameCounter = 0
    }

    override fun onDispose() {
        if (DebugFlags.debug && BitmapManager.isEnabled()) {
            // Bitmap statistics are logged once every 200 calls
            if (frameCounter % 200 == 0) {
                App.mainThread().post {
                    Log2.log(("\n" +
                            "    BitmapManager...\n" +
                            "    ${BitmapManager.describe()}\n" +
                            "    ").trimIndent())
                }
            }
            // The counter only advances while debug logging is active.
            frameCounter++
        }
    }
}
