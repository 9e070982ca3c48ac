package app.dialogs

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator
import app.log.Logger

/**
 * Safe get method. Allows return of null in case of error.
 */
fun getBitmapSafe(creator: RequestCreator): Bitmap? {
    // Any Throwable, including errors, is logged and turned into null instead of propagating to
    // the caller.
    return try {
        creator.get()
    } catch(t: Throwable) {
        Logger.error("Picasso get error: $t")
        null
    }
}
