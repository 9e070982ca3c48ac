/*
 * Builds the intent that opens a landscape inside this app, and reads the returned extras back
 * into an EraserResult.
 */
package landscape2

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import editor.EraserResult

object LandscapeIntents {
    @JvmStatic
    fun createOpenIntent(context: Context, uri: Uri, extras: Bundle?): Intent {
        val intent = Intent()
        intent.setAction("yo.skyeraser.ACTION_OPEN_LANDSCAPE")
        intent.setPackage(context.packageName)
        intent.setDataAndType(uri, "application/yowindow")
        // A URI without a scheme throws IllegalStateException; any scheme starting with "file"
        // makes the intent explicit.
        if (checkNotNull(uri.scheme).startsWith("file")) {
            // target the first matching activity explicitly
            val list: List<ResolveInfo> = context.packageManager.queryIntentActivities(intent, 0)
            // Takes the first activity that resolves the implicit intent; an empty result throws
            // IndexOutOfBoundsException.
            val className = list[0].activityInfo.name
            intent.setClassName(context.packageName, className)
        }
        if (extras != null) {
            intent.putExtras(extras)
        }
        return intent
    }

    @JvmStatic
    fun readLandscapeParams(data: Intent): EraserResult {
        val result = EraserResult()
        result.landscapeId = data.data.toString()
        // Missing extras read as false.
        result.landscapeUpdated = data.getBooleanExtra("param_landscape_updated", false)
        result.newLandscape = data.getBooleanExtra("param_new_landscape", false)
        return result
    }
}
