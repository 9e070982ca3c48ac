package app.dialogs

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator

/**
 * The call form the loaders use: request.getBitmapSafe().
 */
fun RequestCreator.getBitmapSafe(): Bitmap? = getBitmapSafe(this)
